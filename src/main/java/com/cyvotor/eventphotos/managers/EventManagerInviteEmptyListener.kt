/*
 * Implements the Boolean and optional String two-response callback, ignoring both the failure and
 * the response outcomes.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse

class EventManagerInviteEmptyListener : CompletionListenerTwoResponse<Boolean, String?> {
    override fun onFailure(errorMessage: String) {

    }

    override fun onResponse(responseOne: Boolean, responseTwo: String?) {

    }

}
