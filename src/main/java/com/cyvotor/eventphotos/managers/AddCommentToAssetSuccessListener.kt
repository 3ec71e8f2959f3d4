/*
 * Turns a successful Play Services task with no result into a completion callback that reports
 * true and a null second value; a null listener makes this a no-op.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener

class AddCommentToAssetSuccessListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        listener?.onResponse(true, null)
    }
}
