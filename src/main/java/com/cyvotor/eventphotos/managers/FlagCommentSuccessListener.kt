/*
 * Reports a completed comment flag write as onResponse(true, null). FlagCommentFailureListener
 * reports the failed case as onResponse(false, null).
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnSuccessListener

class FlagCommentSuccessListener(private val listener : CompletionListenerTwoResponse<Any?, Any?>?): OnSuccessListener<Void> {

    override fun onSuccess(p0: Void?) {
        listener?.onResponse(true, null)
    }

}
