/*
 * Relays the outcome of resetting the default event, the last step of a user removal, unchanged to
 * the caller's listener held two levels up in RemoveUserSuccessListener.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

class  RemoveUserDefaultEventListener(private val parent: RemoveUserJobListener) :
    CompletionListenerTwoResponse<Boolean, Event?> {

    override fun onFailure(errorMessage: String) {
        parent.parent.completionListener?.let {
            it.onFailure(errorMessage)
        }
    }

    override fun onResponse(responseOne: Boolean, responseTwo: Event?) {
        parent.parent.completionListener?.let {
            it.onResponse(responseOne,responseTwo)
        }
    }
}
