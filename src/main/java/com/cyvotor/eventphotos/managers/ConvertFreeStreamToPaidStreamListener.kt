/*
 * After an earlier step answers, links the purchase to the event through
 * AccountManager.associatePurchaseToStream, then reports that call's second value together with
 * the event passed in. The earlier step's own response values are ignored, and its failure message
 * goes straight to the completion listener.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserPurchase

class ConvertFreeStreamToPaidStreamListener constructor(private val purchase: EventUserPurchase,
                                                        private val event: Event,
                                                        private val completionListener: CompletionListenerTwoResponse<Boolean?, Event?>?) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean, responseTwo: Event?) {
        AccountManager.getInstance().associatePurchaseToStream(purchase, event) { _, responseTwo -> completionListener?.onResponse(responseTwo, event) }
    }

    override fun onFailure(errorMessage: String) {
        completionListener?.onFailure(errorMessage)
    }
}
