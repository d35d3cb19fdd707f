package android.app.wallpaper

// A gap of the test host, not of the app: Robolectric 4.18.1's WallpaperManager shadow names this
// API 36 class, which android-all 15 lacks, and every WallpaperManager call would then fail with
// NoClassDefFoundError.
class WallpaperDescription
