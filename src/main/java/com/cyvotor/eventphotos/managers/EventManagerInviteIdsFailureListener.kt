/*
 * Passes the localized message of a failed task's exception to the callback's onFailure, but only
 * if a callback was supplied.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerInviteIdsFailureListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        completionListener?.onFailure(e.localizedMessage)
    }

}
