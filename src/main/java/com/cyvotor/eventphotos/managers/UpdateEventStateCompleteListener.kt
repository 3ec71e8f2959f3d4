/*
 * Continues an event state change after its write completes. A Deleted state starts a DeleteEvent
 * job, whose outcome UpdateEventStateDefaultListener handles. Any other state reports true with
 * the event at once.
 */
package com.cyvotor.eventphotos.managers

import android.content.Context
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class  UpdateEventStateCompleteListener(
    val manager: EventManager,
    private val state: Enums.EventState,
    val event: Event,
    val updateDefault : Boolean,
    val context : Context?,
    val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        if (task.isSuccessful) {
            if(state == Enums.EventState.Deleted) {
                // The caller hears nothing until the job finishes. For example, deleting with
                // updateDefault true waits for both the job and the default-event reset.
                manager.createJobforEvent(event,
                    Enums.JobType.DeleteEvent,null,null,UpdateEventStateDefaultListener(this))
            } else {
                completionListener?.let {
                    it.onResponse(true,event)
                }
            }
        }
        // A failed write is answered once, by UpdateEventStateFailureListener.
    }
}
