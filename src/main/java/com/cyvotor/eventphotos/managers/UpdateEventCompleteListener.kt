/*
 * Reports true with the given event once an event update task completes successfully. An
 * unsuccessful task gets no answer from this listener, and nothing is sent when there is no
 * listener.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class  UpdateEventCompleteListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?,
    private val event: Event,

    ) : OnCompleteListener<Void?>  {
    override fun onComplete(task: Task<Void?>) {
        completionListener?.let {
            if (task.isSuccessful) {
                it.onResponse(true, event)
            }
        }
    }
}
