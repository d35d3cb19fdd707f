/*
 * Drives SubActivity against the billing stub, whose connection and SKU answers are posted to the
 * main looper, so open() idles it before any click. Tests follow the two screens, bgMain and
 * bgMain2: a subscribe button or the close mark first moves to the second screen, and a second
 * close, txtCancel or back leaves for the grid. Leaving is checked by assertLeftForGrid:
 * MainActivity started, the activity finishing and STATUS stored as "NOT".
 */
package com.torrenex.wallpaper

import android.content.ComponentName
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubActivityTest {
    /**
     * The app's default SharedPreferences, the store PrefHelper writes to.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val looper = shadowOf(Looper.getMainLooper())

    private fun open(): SubActivity {
        val activity = Robolectric.buildActivity(SubActivity::class.java).setup().get()
        looper.idle()
        return activity
    }

    private fun SubActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun SubActivity.assertLeftForGrid() {
        assertEquals(ComponentName(this, MainActivity::class.java), shadowOf(this).nextStartedActivity.component)
        assertTrue(isFinishing)
        assertEquals("NOT", prefs.getString("STATUS", null))
    }

    @Test
    fun bothSubscriptionsStartAFlowAndTheCancelShowsTheSecondScreen() {
        val activity = open()
        activity.findViewById<View>(R.id.btnSub).performClick()
        // The stub's flow answers USER_CANCELED on the main looper, so the activity reacts to it
        // only after this idle.
        looper.idle()
        assertEquals(View.GONE, activity.visibility(R.id.bgMain))
        assertEquals(View.VISIBLE, activity.visibility(R.id.bgMain2))
        assertEquals("NOT", prefs.getString("STATUS", null))

        // Cleared so the next check shows that the second subscription writes "NOT" itself, rather
        // than keeping the first value.
        prefs.edit().clear().commit()
        activity.findViewById<View>(R.id.txtPurchases).performClick()
        looper.idle()
        assertEquals("NOT", prefs.getString("STATUS", null))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeAppearsAfterFiveSecondsThenShowsTheSecondScreenThenLeaves() {
        val activity = open()
        assertEquals(View.INVISIBLE, activity.visibility(R.id.imgCancel))
        // The close mark stays invisible for five seconds of main-looper time.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, activity.visibility(R.id.imgCancel))

        activity.findViewById<View>(R.id.imgCancel).performClick()
        assertEquals(View.VISIBLE, activity.visibility(R.id.bgMain2))
        assertEquals("NOT", prefs.getString("STATUS", null))
        // The first tap on close only switches screens; nothing is started yet.
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<View>(R.id.imgCancel).performClick()
        activity.assertLeftForGrid()
    }

    @Test
    fun cancelOnTheSecondScreenOpensTheGrid() {
        val activity = open()
        activity.findViewById<View>(R.id.btnSub).performClick()
        looper.idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<View>(R.id.txtCancel).performClick()
        activity.assertLeftForGrid()
    }

    @Test
    fun backOpensTheGrid() {
        val activity = open()
        activity.onBackPressed()
        activity.assertLeftForGrid()
    }

    @Test
    fun aPurchaseNotSignedWithTheAppsKeyChangesNothing() {
        val activity = open()
        val json = """{"productId":"buy","purchaseState":1,"purchaseToken":"token","acknowledged":false}"""
        // This signature can't verify, and the key constant is empty, so verifyPurchase returns
        // false whatever the signature. The test checks that such a purchase writes no STATUS and
        // starts nothing.
        val purchase = Purchase(json, "not the app's signature")

        activity.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
        // The purchase is checked on a background coroutine: give it time to act, if it would.
        Thread.sleep(500)
        // Runs anything the coroutine posted back to the main thread before the checks.
        looper.idle()
        assertNull(prefs.getString("STATUS", null))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
