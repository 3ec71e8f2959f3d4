/*
 * Wraps the Play Billing client to load product details, show them in a dialog, start purchases
 * and consume what was bought. prefetchProducts calls querySKU twice, first for in-app and then
 * for subscription types, and each result is merged into skuDetailListInternal, which the prompt
 * and the lookup methods read. confirmPurchase launches the purchase flow. The outcome comes back
 * through onPurchasesUpdated, which consumes the purchases and passes the result to the callback
 * set by setPurchaseCallback. The client is built only when a context is given, so every method
 * that touches billingClient needs a non-null context at construction.
 */
package com.cyvotor.eventphotos.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.SingletonHolder

class BillingManager private constructor(val context: Context?) :
    PurchasesUpdatedListener {

    /**
     * Assigned in init only when context is non-null; reading it otherwise throws because the
     * lateinit was never set.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Receives the response code and purchases from every onPurchasesUpdated call; while null,
     * purchases are still consumed but not reported.
     */
    private var purchaseCallback: ((Int, List<Purchase>?) -> Unit)? = null

    /**
     * Collects details from every querySKU call across both product types; prefetchProducts clears
     * it, and querySKU only adds entries not already present.
     */
    internal var skuDetailListInternal = ArrayList<SkuDetails>()

    init {
        context?.let {
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
    }

    /**
     * Instances come from this companion, which is handed the private constructor, so callers
     * never construct BillingManager directly.
     */
    companion object : SingletonHolder<BillingManager, Context>(::BillingManager)

    /// Prefetch products to show in user list
    fun prefetchProducts(context: Context?, onComplete: (() -> Unit)?) {
        if (context != null) {
            val skuList = ArrayList<String>()
            skuList.add("com.cyvotor.eventphotos.stream")
            skuDetailListInternal.clear()
            // The subscription query runs only if the in-app query reported no error; on error
            // onComplete is never called. Both queries ask for the same product id.
            querySKU(skuList, BillingClient.SkuType.INAPP) { _, _, errorString ->
                if (errorString == null) {
                    skuList.clear()
                    skuList.add("com.cyvotor.eventphotos.stream")
                    querySKU(skuList, BillingClient.SkuType.SUBS) { _, _, _ ->
                        onComplete?.invoke()
                    }
                }
            }
        }
    }

    /// End the billing client connection
    fun flushBillingManager() {
        // querySKU calls startConnection itself, so a later query reconnects on its own.
        billingClient.endConnection()
    }

    /// Purchase callback
    fun setPurchaseCallback(callback: ((Int, List<Purchase>?) -> Unit)?) {
        purchaseCallback = callback
    }

    /// Pop up purchase window
    fun presentPurchaseOptions() {
        (context as? Activity)?.let { activity ->
            if (skuDetailListInternal.size > 0) {
                showPrompt(activity)
            } else {
                // With no cached details, the prompt waits for prefetching and is not shown at all
                // if the in-app query fails.
                prefetchProducts(activity) {
                    showPrompt(activity)
                }
            }
        }
    }

    /// Get detail from a product SKU
    fun getSkuDetailsForProductId(productId: String): SkuDetails? {
        // Linear scan that returns the first entry whose sku matches, or null when nothing was
        // fetched or the id is unknown.
        for (skuDetail in skuDetailListInternal) {
            if (skuDetail.sku == productId) {
                return skuDetail
            }
        }
        return null
    }

    /// Get the fetched SKU details
    fun getSkuDetails(): MutableList<SkuDetails> {
        // Returns the live internal list, not a copy, so a caller's changes alter what the prompt
        // and lookups see.
        return skuDetailListInternal
    }

    internal fun showPrompt(activity: Activity?) {
        if (activity != null) {
            // One row per fetched product, made of description and price; for example, two
            // products give three rows once the cancel entry is appended last.
            val purchasePrompt = ArrayList<CharSequence>()
            for (skuDetail in skuDetailListInternal) {
                purchasePrompt.add(skuDetail.description + " " + skuDetail.price)
            }
            purchasePrompt.add(activity.getString(R.string.cancel))
            val items: Array<CharSequence> = Array(purchasePrompt.size) { i -> purchasePrompt[i] }
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle(activity.getString(R.string.please_select_purchase))
                .setItems(items) { _, indice ->
                    items[indice]
                }
            alertDialogBuilder.create().show()
        }
    }

    fun querySKU(
        skuList: MutableList<String>,
        type: String,
        callback: ((List<SkuDetails>?, Int, String?) -> Unit)?
    ) {
        // Every query opens a new connection and runs the lookup inside the setup callback, so no
        // separate connect step is needed.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = SkuDetailsParams.newBuilder()
                    skuList.let { params.setSkusList(it).setType(type) }
                    billingClient.querySkuDetailsAsync(params.build())
                    { responseCode, skuDetailList ->
                        if (skuDetailList != null) {
                            for (skuDetail in skuDetailList) {
                                if (!skuDetailListInternal.contains(skuDetail)) {
                                    skuDetailListInternal.add(skuDetail)
                                }
                            }
                        }
                        // The callback gets the whole accumulated list, including entries from
                        // earlier queries, with a null error string marking success.
                        callback?.invoke(
                            skuDetailListInternal,
                            responseCode.responseCode,
                            null
                        )
                    }
                } else {
                    callback?.invoke(
                        null,
                        billingResult.responseCode,
                        "Error response code = ${billingResult.responseCode}"
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                // Uses -1 as the code for a lost connection, since no BillingResult is passed
                // here.
                callback?.invoke(null, -1, "Billing Service Disconnected")
            }
        })
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Both a fresh purchase and an already-owned item are consumed, and consuming lets the
        // same in-app product be bought again.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                consumePurchase(purchase, object : ConsumeResponseListener {
                    override fun onConsumeResponse(
                        billingResult: BillingResult,
                        purchaseToken: String
                    ) {
                    }
                })
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
            for (purchase in purchases) {
                consumePurchase(purchase, object : ConsumeResponseListener {
                    override fun onConsumeResponse(
                        billingResult: BillingResult,
                        purchaseToken: String
                    ) {
                    }
                })
            }
        }
        // Runs for every outcome, including errors and cancellations, and before the asynchronous
        // consumes have reported back.
        purchaseCallback?.invoke(billingResult.responseCode, purchases)
    }

    fun confirmPurchase(activity: Activity, sku: SkuDetails) {
        // The purchase result arrives later in onPurchasesUpdated, not from this call.
        billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build()
        )
    }

    private fun consumePurchase(purchase: Purchase, response: ConsumeResponseListener) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Passes the library's result unchanged to the listener given by the caller.
        billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            response.onConsumeResponse(billingResult, purchaseToken)
        }
    }

    fun getLastPurchase(): Purchase? {
        var result: Purchase? = null
        // Reads in-app purchases only, so subscriptions are not considered.
        val purchasedResult: Purchase.PurchasesResult = billingClient.queryPurchases(
            BillingClient.SkuType.INAPP
        )
        if (!purchasedResult.purchasesList.isNullOrEmpty()) {
            // Takes the final list entry; result stays null when the list is null or empty.
            result = purchasedResult.purchasesList?.last()
        }
        return result
    }

    fun consumeAllPurchases() {
        val queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        queryPurchases.purchasesList?.let {
            if (it.isNotEmpty()) {
                for (purchase in it) {
                    // Each consume runs asynchronously and its result is discarded.
                    billingClient.consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                            .build()
                    ) { _, _ -> }
                }
            }
        }
    }
}
