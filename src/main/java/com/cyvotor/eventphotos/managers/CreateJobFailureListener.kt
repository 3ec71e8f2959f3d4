/*
 * Logs a failed job-document write under EventManager's tag, including the exception. It then
 * passes the exception's localized message to the optional listener's onFailure.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class CreateJobFailureListener(private val completionListener : CompletionListenerTwoResponse<Any?, Any?>?): OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(EventManager.TAG, "Error writing document", e)
        completionListener?.onFailure(e.localizedMessage)

    }
}
