/*
 * After a successful write, updates the in-memory event's invites: with no map yet, the passed
 * email map is adopted as is; otherwise only this email is marked true.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener

internal class EventManagerInviteSuccessListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?, private val event: Event, private val emailMap: HashMap<String, Boolean>, private val email: String) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        // The local update runs only when a callback was supplied.
        if (completionListener != null) {
            if (event.invites == null) {
                event.invites = emailMap
            } else {
                event.invites!![email] = true
            }
        }
    }

}
