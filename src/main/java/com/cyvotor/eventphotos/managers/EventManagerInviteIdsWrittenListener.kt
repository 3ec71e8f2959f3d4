/*
 * Handles a successful write by logging it and then reporting true, together with the event given
 * at construction, to the optional callback.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener

internal class EventManagerInviteIdsWrittenListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?, private val event: Event)  : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d(EventManager.TAG, "DocumentSnapshot successfully written!")
        // The second value is the whole Event, not an ID.
        completionListener?.onResponse(true, event)
    }

}
