/*
 * Logs a successful settings write at debug level under EventManager's tag and reports true to the
 * optional listener, if one was given.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.google.android.gms.tasks.OnSuccessListener

internal class  UpdateEventSettingsSuccessListener(private val listener: CompletionListener?) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?) {
        Log.d(EventManager.TAG, "DocumentSnapshot successfully written!")
        listener?.onComplete(true)
    }
}
