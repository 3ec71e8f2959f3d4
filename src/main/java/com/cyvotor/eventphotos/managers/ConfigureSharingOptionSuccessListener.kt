/*
 * When the task succeeds, answers the completion listener with a null first value and the event
 * given at construction, so the caller gets back the same Event object.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener

class ConfigureSharingOptionSuccessListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?,
                                            private val event: Event) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        completionListener?.onResponse(null, event)
    }
}
