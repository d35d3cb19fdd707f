/*
 * Checks the wallpaper grid under Robolectric, reached as the app reaches it: SubActivity is left
 * with back, and MainActivity starts from the intent it sent. One test checks the grid's layout
 * and that all 18 positions bind a picture. The other taps the fifth picture, lets the main looper
 * run the countdown, and checks the wallpaper and toast that result.
 */
package com.torrenex.wallpaper

import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Main looper shadow shared by the tests: idle() runs posted work that is due, and idleFor()
     * also moves the clock on, which the countdown needs.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    // The grid as the app reaches it: the subscription screen, left with back.
    private fun openGrid(): MainActivity {
        val sub = Robolectric.buildActivity(SubActivity::class.java).setup().get()
        sub.onBackPressed()
        // nextStartedActivity removes the intent it returns, so MainActivity gets exactly what
        // SubActivity sent on back.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(sub).nextStartedActivity).setup().get()
    }

    @Test
    fun theGridHoldsEighteenPicturesInTwoColumns() {
        val grid = openGrid().findViewById<RecyclerView>(R.id.rvImage)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        val adapter = grid.adapter as ImageAdapter
        assertEquals(18, adapter.itemCount)
        val holder = adapter.onCreateViewHolder(grid, 0)
        for (i in 0 until 18) {
            adapter.onBindViewHolder(holder, i)
            assertNotNull("item $i", holder.mImage.drawable)
        }
    }

    @Test
    fun tappingTheFifthPictureSetsItAsTheWallpaperAfterTheCountdown() {
        val activity = openGrid()
        val grid = activity.findViewById<RecyclerView>(R.id.rvImage)
        grid.scrollToPosition(4)
        looper.idle()
        // The holder exists only once the scroll has been laid out by the idle above; otherwise
        // this lookup gives null.
        val item = grid.findViewHolderForAdapterPosition(4)!!.itemView
        val overlay = item.findViewById<View>(R.id.ct)

        item.performClick()
        looper.idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, overlay.visibility)

        // Position 4 is expected to show rsz_7; only the top-left pixel of it and of the set
        // wallpaper is compared.
        val expected = BitmapFactory.decodeResource(activity.resources, R.drawable.rsz_7)
        val wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertEquals(expected.getPixel(0, 0), wallpaper!!.getPixel(0, 0))
        assertEquals("Wallpaper sét successfully!", ShadowToast.getTextOfLatestToast())
    }
}
