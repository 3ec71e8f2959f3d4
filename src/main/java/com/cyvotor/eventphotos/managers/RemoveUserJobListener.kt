/*
 * Handles the outcome of the RemoveMember job. Failures go straight to the caller. On success it
 * either resets the signed-in user's default event or reports true with the event.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.firebase.auth.FirebaseAuth

class  RemoveUserJobListener(val parent: RemoveUserSuccessListener) : CompletionListenerTwoResponse<Any?,Any?> {
    override fun onFailure(errorMessage: String) {
        parent.completionListener?.let {
            it.onFailure(errorMessage)
        }
    }

    override fun onResponse(responseOne: Any?, responseTwo: Any?) {
        if(parent.updateDefault) {
            // Requires a signed-in user. The reset's result reaches the caller through
            // RemoveUserDefaultEventListener.
            val currentUser = FirebaseAuth.getInstance().currentUser!!
            parent.manager.setDefaultEventId(
                parent.context,
                currentUser.uid,
                RemoveUserDefaultEventListener(this)
            )
        } else {
            parent.completionListener?.let {
                it.onResponse(true,parent.event)
            }
        }
    }
}
