/*
 * Tests FreeLimitPromptActivity opened on the owner's personal stream, first as its owner and then
 * as another signed-up user. The owner test taps upgrade and then feeds a purchase straight to
 * BillingManager's purchase listener. It checks the stream document, the user's purchase record
 * and the result the prompt returns. The member test checks the texts, and that tapping upgrade
 * shows no dialog and leaves the screen open. The limits in the expected texts come from
 * ConfigManager.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserPurchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Issue 19: upgrading a free stream from FreeLimitPromptActivity, as its owner and as a member. */
class FreeLimitPromptTest : AppTest() {
    private val config = ConfigManager.getInstance()
    private var controller: ActivityController<FreeLimitPromptActivity>? = null

    @After
    fun closeScreen() {
        // The screen is taken through pause, stop and destroy only if it was not already
        // destroyed.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    @Test
    fun theOwnerUpgradesTheStreamOnlyThroughAPurchase() {
        val ann = signUp("Ann")
        val prompt = open(stream(ann))
        assertEquals(prompt.getString(R.string.event_upgrade_owner_message, config.maxUploadsPerFreeStream, "$2.99", config.maxUploadsPerPaidStream),
            prompt.text(R.id.purchaseDescriptionTextView))
        assertEquals(prompt.getString(R.string.upgrade), prompt.text(R.id.purchaseButton))
        prompt.findViewById<View>(R.id.purchaseButton)!!.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The tap reaches no store here, so the prompt shows the store-unavailable message and the
        // stream keeps no purchase id.
        assertEquals(prompt.getString(R.string.store_unavailable), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(stream(ann).purchaseId)

        val json = """{"orderId":"GPA.2","packageName":"${app.packageName}","productId":"com.cyvotor.eventphotos.stream",""" +
            """"purchaseTime":2,"purchaseState":0,"purchaseToken":"token-2"}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Reports a successful purchase to the billing manager's listener, as the store would. The
        // test then waits for the prompt to finish.
        BillingManager.getInstance(app).onPurchasesUpdated(ok, mutableListOf(Purchase(json, "signature")))
        waitFor("the upgrade") { prompt.isFinishing }
        val paid = stream(ann)
        // The user's purchases collection holds exactly one purchase.
        val purchase = db.collection("users").document(ann.rawId).collection("purchases").get().result.documents.single()
        assertEquals(purchase.id, paid.purchaseId)
        assertEquals(config.maxUploadsPerPaidStream.toInt(), paid.maxUploads)
        // The upgrade leaves the member map as it was, with only Ann in it.
        assertEquals(mapOf(ann.userId to true), paid.members)
        assertEquals(ann.rawId, purchase.toObject(EventUserPurchase::class.java)!!.redeemedEventId)
        assertEquals(json, purchase.toObject(EventUserPurchase::class.java)!!.receipt)
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).resultCode)
        // The result intent's EVENT extra carries the stream with its new purchase id.
        assertEquals(purchase.id, (shadowOf(prompt).resultIntent.getSerializableExtra("EVENT") as Event).purchaseId)
    }

    @Test
    fun aMemberSeesTheMessageAboutTheOwner() {
        val ann = signUp("Ann")
        val stream = stream(ann)
        // Ben signs up after Ann, and the prompt is opened on Ann's stream.
        signUp("Ben")
        val prompt = open(stream)
        // For a member, the message naming the owner goes into the purchase button's text.
        assertEquals(prompt.getString(R.string.event_upgrade_member_message, config.maxUploadsPerFreeStream, "Ann"), prompt.text(R.id.purchaseButton))
        assertEquals(prompt.getString(R.string.event_upgrade_owner_message, config.maxUploadsPerFreeStream, "$2.99", config.maxUploadsPerPaidStream),
            prompt.text(R.id.purchaseDescriptionTextView))
        val shown = ShadowDialog.getShownDialogs().size
        prompt.findViewById<View>(R.id.purchaseButton)!!.performClick()
        idle()
        // No new dialog appeared and the screen stays open.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertFalse(prompt.isFinishing)
    }

    private fun open(stream: Event): FreeLimitPromptActivity {
        controller = Robolectric.buildActivity(FreeLimitPromptActivity::class.java, FreeLimitPromptActivity.getIntent(app, stream)).setup()
        idle()
        return controller!!.get()
    }

    /**
     * The stream's id is the owner's rawId, and it is set on the model by hand.
     */
    private fun stream(owner: EventUser) = db.collection("events").document(owner.rawId).get().result.toObject(Event::class.java)!!.apply { eventId = owner.rawId }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
}
