/*
 * Passes a failed task's localized exception message to the optional completion listener's failure
 * callback; no other value is reported.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class ConfigureNotificationsFailureListener constructor(private val completionListener: CompletionListenerTwoResponse<*, *>?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        completionListener?.onFailure(e.localizedMessage)
    }
}
