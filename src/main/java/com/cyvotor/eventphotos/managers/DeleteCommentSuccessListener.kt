/*
 * Signals a finished comment delete as onResponse(true, null). DeleteCommentFailureListener
 * reports failure as onResponse(false, null).
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnSuccessListener

class DeleteCommentSuccessListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?): OnSuccessListener<Void> {
    override fun onSuccess(p0: Void?) {
        listener?.onResponse(true, null)
    }


}
