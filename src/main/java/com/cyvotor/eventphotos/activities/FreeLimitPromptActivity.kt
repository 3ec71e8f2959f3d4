/*
 * Shows a prompt for an event stream that has reached its free upload limit, with an upgrade offer
 * built from the store price and the configured free and paid upload limits. onCreate reads the
 * Event passed by getIntent and then branches: if the signed-in user owns the event, the button
 * starts a store purchase of the stream product; otherwise the owner is looked up and named on the
 * button. A purchase callback registered on the shared BillingManager saves each completed
 * purchase through AccountManager. It then asks EventManager to convert the stream and returns the
 * updated Event with RESULT_OK.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserPurchase
import kotlinx.android.synthetic.main.activity_free_limit_prompt.*
import java.util.Date

class FreeLimitPromptActivity : BaseActivity() {

    companion object {
        /**
         * The event is stored under "EVENT", the same key onCreate reads back and the purchase
         * flow reuses when it returns its result.
         */
        fun getIntent(context: Context?, event: Event?): Intent {
            val intent = Intent(context, FreeLimitPromptActivity::class.java)
            intent.putExtra("EVENT", event)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_limit_prompt)
        setupToolbar()

        GeneralHelper.closeKeyboard(window.decorView)
        title = null

        // Lowercases whatever title text the layout supplies, so the displayed casing follows the
        // string resource only in its letters.
        titleTextView.text = titleTextView.text.toString().toLowerCase()
        // Reads SKU details for the stream product, which gives null until products have been
        // loaded. The else branch covers that case, so the description is never left empty.
        val skuDetails = BillingManager.getInstance(this).getSkuDetailsForProductId("com.cyvotor.eventphotos.stream")
        if (skuDetails != null) {
            purchaseDescriptionTextView.text = getString(
                R.string.event_upgrade_owner_message,
                ConfigManager.getInstance().maxUploadsPerFreeStream,
                skuDetails.price,
                ConfigManager.getInstance().maxUploadsPerPaidStream
            )
        } else {
            // Fallback price while the store details are not available
            purchaseDescriptionTextView.text = getString(
                R.string.event_upgrade_owner_message,
                ConfigManager.getInstance().maxUploadsPerFreeStream,
                "$2.99",
                ConfigManager.getInstance().maxUploadsPerPaidStream
            )
        }

        // The cast requires the launching intent to carry an Event under "EVENT", as getIntent
        // provides.
        event = intent.getSerializableExtra("EVENT") as Event
        event?.let { event ->
            AccountManager.getInstance().currentUser?.let { user ->
                if (event.ownerId == user.userId) {
                    // Owner path: prefetching runs asynchronously, and when it completes the
                    // description is rewritten with the loaded price. If no products come back,
                    // the text set above stays.
                    BillingManager.getInstance(this).prefetchProducts(this) {
                        val products = BillingManager.getInstance(this).getSkuDetails()
                        if (products.isNotEmpty()) {
                            // Takes the first loaded SKU details, whichever product that is, as
                            // the price source.
                            val details = products.first()
                            purchaseDescriptionTextView.text = getString(
                                R.string.event_upgrade_owner_message,
                                ConfigManager.getInstance().maxUploadsPerFreeStream,
                                details.price,
                                ConfigManager.getInstance().maxUploadsPerPaidStream
                            )
                        }
                    }

                    purchaseButton.text = getString(R.string.upgrade)
                    purchaseButton.background = ContextCompat.getDrawable(
                        this,
                        R.drawable.rounded_purple
                    )

                    // Each tap queries the stream SKU again as an in-app product, showing loading
                    // until the query answers. If details come back, confirmPurchase starts the
                    // store flow with the first of them, and its outcome arrives in the purchase
                    // callback registered below. If no details come back, the user sees the
                    // store-unavailable message.
                    purchaseButton.setOnClickListener {
                        this@FreeLimitPromptActivity.event?.let {
                            showLoading()
                            BillingManager.getInstance(this).querySKU(
                                mutableListOf("com.cyvotor.eventphotos.stream"),
                                BillingClient.SkuType.INAPP
                            ) { details, responseCode, errorMessage ->
                                this.hideProgress()
                                if (details != null) {
                                    BillingManager.getInstance(this).confirmPurchase(this, details.first())
                                } else {
                                    showMessage(getString(R.string.store_unavailable))
                                }
                            }
                        }
                    }
                } else {
                    // Non-owner path: the owner is fetched by ownerId. Only a non-null user
                    // changes the screen, so a failed lookup leaves the initial description and
                    // the layout's default button untouched.
                    AccountManager.getInstance().getUserByID(event.ownerId, object : CompletionListenerTwoResponse<Boolean, EventUser?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: EventUser?) {
                            // The price falls back the same way as above when no cached SKU
                            // details exist. The button text then names the owner's username.
                            responseTwo?.let { user ->
                                purchaseDescriptionTextView.text = getString(
                                    R.string.event_upgrade_owner_message,
                                    ConfigManager.getInstance().maxUploadsPerFreeStream,
                                    skuDetails?.price ?: "$2.99",
                                    ConfigManager.getInstance().maxUploadsPerPaidStream
                                )

                                purchaseButton.text = getString(
                                    R.string.event_upgrade_member_message,
                                    ConfigManager.getInstance().maxUploadsPerFreeStream,
                                    user.username
                                )
                                purchaseButton.background = ContextCompat.getDrawable(
                                    this@FreeLimitPromptActivity,
                                    R.drawable.rounded_purple
                                )

                                purchaseButton.setOnClickListener {

                                }
                            }
                        }

                        override fun onFailure(errorMessage: String?) { }
                    })
                }
            }
        }

        // Finishing without setResult leaves the caller with the default canceled result.
        cancel_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        // Handles every outcome of confirmPurchase on this screen. OK with a non-null list
        // processes each purchase, and the listed error codes become messages. Any other case is
        // ignored silently, including OK with a null list and any unlisted code.
        BillingManager.getInstance(this).setPurchaseCallback { responseCode, purchases ->
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                showLoading()
                for (purchase in purchases) {
                    // The record keeps the store's original JSON as the receipt, with createdAt
                    // and updatedAt set to the same UTC timestamp. Price and productId are filled
                    // only when cached SKU details exist.
                    val eventUserPurchase = EventUserPurchase().apply {
                        this.receipt = purchase.originalJson
                        this.createdAt = DateTimeHelper.utcFromDate(Date())
                        this.updatedAt = this.createdAt
                        this.platform = "android"
                        BillingManager.getInstance(this@FreeLimitPromptActivity).getSkuDetailsForProductId("com.cyvotor.eventphotos.stream")?.let { details ->
                            this.purchasePrice = details.price
                            this.productId = details.sku
                        }
                    }

                    // The stream is converted only after the purchase record has been saved
                    // successfully.
                    AccountManager.getInstance().addPurchase(eventUserPurchase) { purchase, success ->
                        if (success) {
                            // Converts this activity's event using the saved purchase. If several
                            // purchases arrive, each one starts a conversion, and the first
                            // response to return finishes the activity.
                            EventManager.getInstance().convertFreeStreamToPaidStream(this.event, purchase, object : CompletionListenerTwoResponse<Boolean?, Event?> {
                                override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
                                    hideProgress()
                                    // The updated event replaces the one under "EVENT" in the
                                    // launching intent, and that intent is handed back as the
                                    // result data.
                                    intent.putExtra("EVENT", responseTwo)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }

                                // On failure the loading indicator is hidden and the error is
                                // shown, while the activity stays open so the user can retry or
                                // cancel.
                                override fun onFailure(errorMessage: String?) {
                                    hideProgress()
                                    showMessage(errorMessage)
                                }
                            })
                        }
                    }
                }
            } else {
                // DEVELOPER_ERROR is reported with the same text as BILLING_UNAVAILABLE.
                when (responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> { showMessage("User cancelled purchase") }
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> { showMessage("Service unavailable") }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> { showMessage("Billing unavailable") }
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> { showMessage("Item to purchase is unavailable") }
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> { showMessage("Billing unavailable") }
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> { showMessage("Failure to purchase since item is already owned") }
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> { showMessage("Failure to consume since item is not owned") }
                    else -> { }
                }
            }
        }
    }
}
