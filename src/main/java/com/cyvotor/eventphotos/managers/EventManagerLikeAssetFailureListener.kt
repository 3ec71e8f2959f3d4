/*
 * Turns a failed like task into an ordinary response of false with no second value, rather than a
 * call to onFailure.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerLikeAssetFailureListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?):OnFailureListener {
    override fun onFailure(e: Exception) {
        listener?.onResponse(false, null)
    }

}
