/*
 * Reports a failed event write to the optional completion listener as false with no event; the
 * exception itself is not passed on.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class WriteEventFailureListener(val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?) : OnFailureListener {
    override fun onFailure(it: Exception) {
        completionListener?.onResponse(false, null)
    }
}
