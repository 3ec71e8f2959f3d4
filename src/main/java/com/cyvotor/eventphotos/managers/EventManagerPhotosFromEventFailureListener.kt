/*
 * Reports a failed asset query to the optional callback as onComplete(false), without passing the
 * exception on.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerPhotosFromEventFailureListener(private val completionListener: CompletionListener?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        completionListener?.onComplete(false)
    }

}
