package com.torrenex.wallpaper

import android.content.Context
import android.preference.PreferenceManager

object PrefHelper {
    // Stores the value in the app's default SharedPreferences.
    fun putStringValue(key: String, value: String, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}
