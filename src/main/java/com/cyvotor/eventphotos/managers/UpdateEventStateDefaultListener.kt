/*
 * Finishes the deletion path started by UpdateEventStateCompleteListener. A failed DeleteEvent job
 * passes its message to the caller. A finished job optionally resets the signed-in user's default
 * event, then reports true with the event.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.firebase.auth.FirebaseAuth

internal class  UpdateEventStateDefaultListener(private val parent: UpdateEventStateCompleteListener) : CompletionListenerTwoResponse<Any?,Any?> {

    override fun onFailure(errorMessage : String) {
        parent.completionListener?.let {
            it.onFailure(errorMessage)
        }
    }

    override fun onResponse(responseOne: Any?, responseTwo: Any?) {
        if(parent.updateDefault) {
            val fbUser = FirebaseAuth.getInstance().currentUser
            fbUser?.let {
                // Both outcomes of this reset report true with the event, so a failed reset never
                // turns a completed deletion into an error for the caller.
                parent.manager.setDefaultEventId(
                    parent.context,
                    fbUser.uid,
                    object : CompletionListenerTwoResponse<Boolean, Event?> {
                        override fun onResponse(responseOne: Boolean, responseTwo: Event?) {
                            parent.completionListener?.let {
                                it.onResponse(true, parent.event)
                            }
                        }

                        override fun onFailure(errorMessage: String) {
                            parent.completionListener?.let {
                                it.onResponse(true, parent.event)
                            }
                        }
                    }
                )
            } ?: run {
                // With no signed-in user, the reset is skipped and success is reported directly.
                parent.completionListener?.let {
                    it.onResponse(true, parent.event)
                }
            }
        } else {
            parent.completionListener?.let {
                it?.onResponse(true,parent.event)
            }
        }
    }
}
