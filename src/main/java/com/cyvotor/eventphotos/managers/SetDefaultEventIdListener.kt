/*
 * Wraps a caller's listener around a default-event step. When that step answers true, it stores
 * eventId as the current account's default event, saves the account, and then reports the save's
 * outcome.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

class  SetDefaultEventIdListener(
    private val eventId: String?,
    private val completionListener: CompletionListenerTwoResponse<Boolean, Event?>
) : CompletionListenerTwoResponse<Boolean, Event?>  {
    override fun onFailure(errorMessage: String) {

    }

    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        // Only a true first response changes the account. A false one, or no current user, sends
        // nothing onward.
        if(responseOne!!) {
            val user = AccountManager.getInstance().currentUser
            user?.let {
                user.defaultEventId = eventId
                AccountManager.getInstance().updateCurrentUser(user,  object : CompletionListener {
                        override fun onComplete(success: Boolean) {
                            if(success) {
                                completionListener.onResponse(success,responseTwo)
                            } else {
                                // A failed save reports false with no event, although eventId is
                                // already set on the in-memory user.
                                completionListener.onResponse(false, null)
                            }
                        }
                    })
            }
        }
    }
}
