/*
 * Shows a two-column grid of drawable images and sets the chosen one as the device wallpaper when
 * the adapter calls setWall through ItemClick. onCreate fills mHeros with resource names before
 * building the adapter over that same list, so the position setWall receives indexes the grid
 * order. Errors thrown while setting the wallpaper are only printed.
 */
package com.torrenex.wallpaper

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.DisplayMetrics
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() , ItemClick{
    private var mHeros: ArrayList<String>? = null
    private var mHeroAdapter: ImageAdapter? = null

    // position indexes mHeros. The list must already be filled by onCreate, or the !!
    // throws.
    override fun setWall(position: Int) {
        val res = resources
        // The name is resolved to a drawable ID at run time; for example, position 4 maps to
        // "rsz_7", because the list skips 5 and 6.
        val resourceId =
            res.getIdentifier(mHeros!![position], "drawable", packageName)
        val metrics = DisplayMetrics()
        var bitmap = BitmapFactory.decodeResource(res, resourceId)
        windowManager.defaultDisplay.getMetrics(metrics)
        val wallpaperManager = WallpaperManager.getInstance(applicationContext)
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                wallpaperManager.setBitmap(bitmap)
            }
            wallpaperManager.setBitmap(bitmap)
            // The toast is reached only when setBitmap does not throw.
            Toast.makeText(this,"Wallpaper sét successfully!",Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    @SuppressLint("UseCheckPermission")
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applicationContext.packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName)
        // The list must be filled before the adapter is built, because the adapter keeps this same
        // list and uses its size as the item count.
        mHeros = ArrayList<String>()
        createHeroList()
        mHeroAdapter = ImageAdapter(this, mHeros!!,this)

        rvImage.setAdapter(mHeroAdapter)
        rvImage.setLayoutManager(GridLayoutManager(this, 2))
    }

    // The order of these adds is the grid order. Each name must match a drawable, or getIdentifier
    // returns 0.
    private fun createHeroList() {
        mHeros!!.add("rsz_1")
        mHeros!!.add("rsz_2")
        mHeros!!.add("rsz_3")
        mHeros!!.add("rsz_4")
        mHeros!!.add("rsz_7")
        mHeros!!.add("rsz_8")
        mHeros!!.add("rsz_9")
        mHeros!!.add("rsz_10")
        mHeros!!.add("rsz_11")
        mHeros!!.add("rsz_12")
        mHeros!!.add("rsz_13")
        mHeros!!.add("rsz_14")
        mHeros!!.add("rsz_15")
        mHeros!!.add("rsz_16")
        mHeros!!.add("rsz_17")
        mHeros!!.add("rsz_18")
        mHeros!!.add("rsz_19")
        mHeros!!.add("rsz_20")
    }
}
