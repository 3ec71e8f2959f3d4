/*
 * Passes a failed event lookup to the non-null listener's onFailure. It sends the exception's
 * localized message, which can be null.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class EventByIdFailureListener(private val listener : CompletionListenerTwoResponse<Boolean, Event?>): OnFailureListener {
    override fun onFailure(p0: Exception) {
        listener.onFailure(p0.localizedMessage)
    }

}
