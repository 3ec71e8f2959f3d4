/*
 * Logs a failed document write under EventManager's tag, then passes the exception's localized
 * message to the optional completion listener's failure callback.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class AddPhotoToEventFailureListener constructor(private val completionListener: CompletionListenerTwoResponse<*, *>?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(EventManager.TAG, "Error writing document", e)
        completionListener?.onFailure(e.localizedMessage)
    }
}
