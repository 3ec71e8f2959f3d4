/*
 * Turns a failed role update into onComplete(false) on the non-null listener, discarding the
 * exception.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateUserRoleFailureListener(
    private val listener: CompletionListener
) : OnFailureListener {
    override fun onFailure(it: Exception)   {
        listener.onComplete(false)
    }
}
