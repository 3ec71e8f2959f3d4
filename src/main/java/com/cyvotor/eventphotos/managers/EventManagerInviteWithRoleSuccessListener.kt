/*
 * After a successful write, mirrors the invite into the local event's inviteList, keyed by email
 * and holding the role's value, then reports true and the event.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.Enums.EventUserRole
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener

internal class EventManagerInviteWithRoleSuccessListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?, private val event: Event, private val inviteListData: HashMap<String, Int>, private val role: EventUserRole, private val email: String) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        // With no callback, the event is left unchanged and nothing is reported.
        if (completionListener != null) {

            // With no list yet, the passed map becomes the list as is; otherwise only this email's
            // entry is set, replacing any earlier role.
            if (event.inviteList == null) {
                event.inviteList = inviteListData
            } else {
                event.inviteList!![email] = role.value
            }

            completionListener.onResponse(true, event)
        }
    }
}
