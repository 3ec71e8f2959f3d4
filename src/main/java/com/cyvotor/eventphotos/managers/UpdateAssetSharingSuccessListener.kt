/*
 * Once the sharing write succeeds, applies allowShare and updateDate to the in-memory asset and
 * returns it with true.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnSuccessListener

internal class  UpdateAssetSharingSuccessListener(
    private val completionListener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?,
    private val asset: EventAsset,
    private val allowShare: Boolean,
    private val updateDate: Long,
) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?) {
        // The asset is changed only when a listener exists. Without one, the local copy keeps its
        // old values.
        completionListener?.let {
            asset.isAllowShare = allowShare
            asset.updatedAt = updateDate

            it.onResponse(true, asset)
        }
    }
}
