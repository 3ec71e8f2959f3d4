/*
 * Sends a failed asset-state write's localized exception message to the caller's onFailure, or
 * drops it when no listener was supplied.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateAssetStateFailureListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean?, Any?>?,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        completionListener?.let {
            it.onFailure(e.localizedMessage)
        }
    }
}
