package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

/**
 * Reports a failed unlike write as false with no payload; silent without a listener.
 */
internal class  UnlikeAssetFailureListener(
    private val listener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?,
) : OnFailureListener {
    override fun onFailure(e: Exception)
    {
        listener?.let {
            it.onResponse(false, null)
        }
    }
}
