/*
 * Answers a successful unlike write with true and no asset, matching UnlikeAssetFailureListener's
 * false. Nothing happens when no listener was given.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnSuccessListener

internal class  UnlikeAssetSuccessListener(
    private val listener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?,
) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?)
    {
        listener?.let {
            it.onResponse(true, null)
        }
    }
}
