package com.cyvotor.eventphotos.managers

import android.content.Context
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.google.android.gms.tasks.OnSuccessListener

class  RemoveUserSuccessListener(
    val manager: EventManager,
    val updateDefault: Boolean,
    private val memberMap: HashMap<String, Boolean>,
    private val user: EventUser,
    val event: Event,
    val completionListener : CompletionListenerTwoResponse<Any?,Any?>?,
    val context: Context?,

    ) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?)  {

        // A missing members map takes memberMap whole; otherwise the user stays listed but flagged
        // false.
        if(event.members == null) {
            event.members = memberMap
        } else {
            event.members!![user.userId!!] = false
        }

        // With or without a listener, the removal job is created.
        manager.createJobforEvent(event,Enums.JobType.RemoveMember,null,user.userId, RemoveUserJobListener(this))

    }
}
