/*
 * Shows a subscription offer screen that connects to Google Play Billing, offers two subscription
 * products and records the result under the "STATUS" preference before moving on to MainActivity.
 * onCreate builds the billing client and starts the connection. onBillingSetupFinished then
 * requests product details into listSkuSub and checks subscriptions the user already owns. Button
 * taps launch a purchase flow for an entry of listSkuSub, and the outcome arrives in
 * onPurchasesUpdated. That method either hands purchases to processPurchases or switches to a
 * second layout, which the count field lets appear at most once.
 */
package com.torrenex.wallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.util.ArrayList
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SubActivity : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Created in onCreate and released in onDestroy; every other use dereferences it with !!, so
     * it must be set before any of them run.
     */
    private var billingClient: BillingClient? = null
    /**
     * Replaced in onBillingSetupFinished by the list that the details query fills; the buttons
     * read index 0 for the "free" button and index 1 for the "buy" button.
     */
    private var listSkuSub: ArrayList<SkuDetails> = arrayListOf()
    /**
     * Stays 0 until initMain2 has run once and is then 1, so the first cancel tap, error or user
     * cancel shows the second layout, and a later cancel tap opens MainActivity instead.
     */
    private var count: Int = 0
    val FREE: String = "free"
    val BUY: String = "buy"
    /**
     * The product ids sent to the details query and matched against purchase.sku when a
     * subscription is recorded.
     */
    val SUBSRIPTION_SKUS = listOf(FREE, BUY)

    // The returned list is filled in later, when the query answers.
    private fun querySkuDetailsAsync(skuList: List<String>): List<SkuDetails> {

        val listSkuDetails: ArrayList<SkuDetails> = arrayListOf()

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // The callback adds every returned detail only when the response code is OK; any other
        // code leaves the list empty.
        billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList.isNotEmpty()) {
                    skuDetailsList.forEach {
                        listSkuDetails.add(it)
                    }
                }
            }
        }
        return listSkuDetails
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub)

        // setListener(this) routes purchase results to onPurchasesUpdated on this activity.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // startConnection reports back through onBillingSetupFinished or
        // onBillingServiceDisconnected on this activity.
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(this)
        }
        initView()
    }

    private fun initView() {

        // Handler() with no argument binds to the current thread's looper, here the main thread,
        // so the cancel button appears 5000 ms after the screen opens.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                findViewById<AppCompatImageButton>(R.id.imgCancel).visibility = View.VISIBLE
                // Whichever branch runs, STATUS is set to "NOT" afterwards.
                findViewById<AppCompatImageButton>(R.id.imgCancel).setOnClickListener {
                    if (count == 0) {
                        count = 1
                        initMain2()
                    } else {
                        startActivity(Intent(this@SubActivity, MainActivity::class.java))
                        finish()
                    }
                    PrefHelper.putStringValue("STATUS", "NOT", this@SubActivity)
                }
            }
        }, 5000)

        findViewById<ImageButton>(R.id.btnSub).setOnClickListener {
            launchBillingFlow(billingClient!!, this@SubActivity, listSkuSub[0])
        }

        findViewById<Button>(R.id.txtPurchases).setOnClickListener {
            launchBillingFlow(billingClient!!, this@SubActivity, listSkuSub[1])
        }
    }

    internal fun initMain2() {

        findViewById<ConstraintLayout>(R.id.bgMain).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.bgMain2).visibility = View.VISIBLE

        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags while adding the
        // underline.
        findViewById<TextView>(R.id.txtCancel).paintFlags = findViewById<TextView>(R.id.txtCancel).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.txtCancel).setOnClickListener {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }

        findViewById<ImageButton>(R.id.ibFree2).setOnClickListener {
            launchBillingFlow(billingClient!!, this@SubActivity, listSkuSub[0])
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        when (billingResult!!.responseCode) {
            // Reconnects only when the client is not ready; if it is ready, nothing else happens
            // for this result.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // client lost connection to service
                if (!billingClient!!.isReady) {
                    billingClient!!.startConnection(this)
                    return
                }
            }
            // Errors and user cancels are handled the same way: show the second layout once and
            // mark STATUS as "NOT".
            BillingClient.BillingResponseCode.ERROR -> {
                if (count == 0) {
                    count = 1
                    initMain2()
                }
                PrefHelper.putStringValue("STATUS", "NOT", this)
                return
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                if (count == 0) {
                    count = 1
                    initMain2()
                }
                PrefHelper.putStringValue("STATUS", "NOT", this)
                return
            }
            // An OK result with a null purchase list changes nothing.
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    processPurchases(billingClient!!, purchases.toSet())
                }
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult?) {

        if (billingResult!!.responseCode == BillingClient.BillingResponseCode.OK) {
            // The cast holds because querySkuDetailsAsync returns the ArrayList it created, the
            // same object its callback fills later.
            listSkuSub = querySkuDetailsAsync(SUBSRIPTION_SKUS) as ArrayList<SkuDetails>
            queryPurchasesAsync(this, billingClient!!)
        }
    }

    private fun processPurchases(playStoreBillingClient: BillingClient, purchasesResult: Set<Purchase>): Job =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            val validPurchases = HashSet<Purchase>(purchasesResult.size)
            purchasesResult.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                    validPurchases.add(purchase)
                    startActivity(Intent(this@SubActivity, MainActivity::class.java))
                    finish()
                    // An sku other than "free" or "buy" leaves STATUS as it was.
                    when (purchase.sku) {
                        FREE -> PrefHelper.putStringValue("STATUS", "FREE", this@SubActivity)
                        BUY -> PrefHelper.putStringValue("STATUS", "BUY", this@SubActivity)
                    }
                    // Only purchases not yet acknowledged are acknowledged; the empty callback
                    // ignores the result.
                    if (!purchase.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        playStoreBillingClient.acknowledgePurchase(params) { }
                    }
                }
            }
        }

    fun isSignatureValid(purchase: Purchase): Boolean {
        // Checks the purchase's raw JSON and signature with Security.verifyPurchase against the
        // key constant held in Security.
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature
        )
    }

    fun launchBillingFlow(playStoreBillingClient: BillingClient, activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        playStoreBillingClient.launchBillingFlow(activity, params)
    }

    fun queryPurchasesAsync(activity: Activity, playStoreBillingClient: BillingClient) {
        val purchasesResult = HashSet<Purchase>()
        // queryPurchases runs synchronously on the calling thread; if the result or its list is
        // null, the set stays empty and the loop below writes nothing.
        val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
        result?.purchasesList?.apply { purchasesResult.addAll(this) }

        // Each purchase writes STATUS in turn, so with several purchases the value left is the one
        // written last in the HashSet's iteration order.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            for (purchase in purchasesResult) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                    activity.finish()
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    when (purchase.sku) {
                        FREE -> PrefHelper.putStringValue("STATUS", "FREE", activity)
                        BUY -> PrefHelper.putStringValue("STATUS", "BUY", activity)
                    }
                    // Skips the "NOT" write below for a valid, purchased subscription.
                    continue
                }
                PrefHelper.putStringValue("STATUS", "NOT", activity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the connection opened in onCreate.
        billingClient!!.endConnection()
    }

    /**
     * Back navigation always reopens MainActivity and marks STATUS as "NOT".
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        startActivity(Intent(this, MainActivity::class.java))
        PrefHelper.putStringValue("STATUS", "NOT", this)
    }

    /**
     * Left empty; reconnecting happens only in onPurchasesUpdated, on a SERVICE_DISCONNECTED
     * result.
     */
    override fun onBillingServiceDisconnected() {}
}
