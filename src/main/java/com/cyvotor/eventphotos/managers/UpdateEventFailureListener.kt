/*
 * Answers a failed event update with false and no event through onResponse rather than onFailure,
 * so the exception itself never reaches the caller.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateEventFailureListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?,
    ) : OnFailureListener {
    override fun onFailure(it: Exception)  {
        completionListener?.let {
            it.onResponse(false, null)
        }
    }
}
