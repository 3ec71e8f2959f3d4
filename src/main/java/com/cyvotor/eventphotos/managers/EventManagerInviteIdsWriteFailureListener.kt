/*
 * Handles a failed document write by logging a warning with the exception under EventManager's
 * tag, then handing its localized message to the optional callback.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerInviteIdsWriteFailureListener(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(EventManager.TAG, "Error writing document", e)
        completionListener?.onFailure(e.localizedMessage)
    }

}
