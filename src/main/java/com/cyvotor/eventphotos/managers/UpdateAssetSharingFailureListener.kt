/*
 * Passes a failed sharing update's exception message to the caller's onFailure, where the unlike
 * listeners answer false instead. With no listener the failure is dropped.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnFailureListener

internal class  UpdateAssetSharingFailureListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        completionListener?.let {
            it.onFailure(e.localizedMessage)
        }
    }
}
