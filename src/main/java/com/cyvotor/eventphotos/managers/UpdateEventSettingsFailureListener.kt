/*
 * Logs a failed settings write as a warning under EventManager's tag, including the exception, and
 * reports false to the optional listener.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateEventSettingsFailureListener(private val listener: CompletionListener?) : OnFailureListener {
    override fun onFailure(e: Exception)
    {
        Log.w(EventManager.TAG, "Error writing document", e)
        listener?.onComplete(false)
    }
}
