/*
 * Turns a failed Play Services task into a completion callback that reports false with no second
 * value; the exception itself is not passed on.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnFailureListener

class AddCommentToAssetFailureListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?) : OnFailureListener {
    override fun onFailure(it: Exception) {
        listener?.onResponse(false, null)
    }
}
