/*
 * Accepts a task failure and does nothing with it, so the failure goes no further than this
 * listener.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerInviteFailureNoOp(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?) : OnFailureListener {
    override fun onFailure(e: Exception) {

    }
}
