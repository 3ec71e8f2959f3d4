/*
 * Continues a join after the member write succeeds: it updates the local event's members, builds
 * the user's settings and saves them through EventManager. The join is reported only when that
 * save finishes, through EventManagerJoinUserSettingsListener, so the caller gets a single result
 * covering both steps. The EventManager instance is needed only to start that save.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.Enums.EventUserRole
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth

internal class EventManagerJoinUserSuccessListener(private val manager: EventManager, internal val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?, internal val event: Event, private val memberMap: HashMap<String, Boolean>, private val user: EventUser, private val inviteRole: EventUserRole) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        // With no callback, neither the members nor the settings are touched.
        if (completionListener != null) {
            // The first member adopts the passed map; later joins add the user's ID as true, as
            // the write did, which needs userId set.
            if (event.members == null) {
                event.members = memberMap
            } else {
                event.members!![user.userId!!] = true
            }

            val settings = EventUserSettings()
            // When no user is signed in, the user counts as anonymous.
            val anonymous: Boolean = FirebaseAuth.getInstance().let { auth ->
                if(auth.currentUser != null) {
                    auth.currentUser!!.isAnonymous
                } else {
                    true
                }
            }
            // Anonymous users always get the Anonymous role, whatever role the invite carried.
            settings.role = if(anonymous) EventUserRole.Anonymous.value else inviteRole.value
            settings.createdAt = System.currentTimeMillis()
            // Both timestamps come from one clock reading, so a new settings record starts with
            // equal created and updated times.
            settings.updatedAt = settings.createdAt
            manager.updateEventSettings(event, user, settings, EventManagerJoinUserSettingsListener(this))

        }
    }

}
