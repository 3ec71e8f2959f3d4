/*
 * Answers a failed state write with false and no event. Since UpdateEventStateCompleteListener
 * ignores failed tasks, the caller receives one answer per failure.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateEventStateFailureListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?,
    ) : OnFailureListener {
    override fun onFailure(it: Exception)  {
        completionListener?.let {
            it.onResponse(false, null)
        }
    }
}
