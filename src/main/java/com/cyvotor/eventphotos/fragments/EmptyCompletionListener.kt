/*
 * Completion listener that does nothing on either a response or a failure.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse

class EmptyCompletionListener: CompletionListenerTwoResponse<Any?, Any?> {
    override fun onResponse(responseOne: Any?, responseTwo: Any?) {

    }

    override fun onFailure(errorMessage: String?) {

    }
}
