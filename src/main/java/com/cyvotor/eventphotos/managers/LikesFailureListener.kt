/*
 * Passes a failed likes query to onFailure with the exception's localized message.
 * LikesLoadedListener returns early on failed tasks, so the report comes from here.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class LikesFailureListener(private val listener : CompletionListenerTwoResponse<Boolean?, EventAsset?>?): OnFailureListener {
    override fun onFailure(p0: Exception) {
    listener?.onFailure(p0.localizedMessage)
    }

}
