/*
 * Completes a join once the user's settings are saved, answering through the outer success
 * listener's callback and event.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener

internal class EventManagerJoinUserSettingsListener(private val outer: EventManagerJoinUserSuccessListener) : CompletionListener {
    override fun onComplete(success: Boolean) {
        if(success) {
            // The outer listener checks its callback for null before it creates this object.
            outer.completionListener!!.onResponse(true, outer.event)
        } else {
            outer.completionListener!!.onFailure("TODO")
        }
    }
}
