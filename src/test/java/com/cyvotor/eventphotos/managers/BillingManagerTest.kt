package com.cyvotor.eventphotos.managers

import com.android.billingclient.api.BillingClient
import com.cyvotor.eventphotos.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 7: billing as the app's start asks for the stream product (prefetchProducts) gets the unpaid answer. */
class BillingManagerTest : AppTest() {
    @Test
    fun theStreamProductQueryAnswersUnpaid() {
        var answer: Triple<Any?, Int, String?>? = null
        BillingManager.getInstance(app).querySKU(mutableListOf("com.cyvotor.eventphotos.stream"), BillingClient.SkuType.INAPP) { details, code, error ->
            answer = Triple(details, code, error)
        }
        waitFor("the billing answer") { answer != null }
        val (details, code, error) = answer!!
        assertEquals(null, details)
        // No store here: billing is unavailable; once a logout has ended the shared client, it is disconnected.
        assertTrue(code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        assertEquals("Error response code = $code", error)
        assertTrue(BillingManager.getInstance(app).getSkuDetails().isEmpty())
    }
}
