/*
 * Reports a successful last-viewed-at write as true. The listener is non-null, so every success is
 * delivered.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.google.android.gms.tasks.OnSuccessListener

internal class  UpdateUserLastViewedAtSuccessListener(
    private val listener: CompletionListener
) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?) {
        listener.onComplete(true)
    }
}
