/*
 * After the state write succeeds, copies the new state's value and updateDate onto the in-memory
 * asset and hands the asset back with true.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnSuccessListener

internal class  UpdateAssetStateSuccessListener(
        private val completionListener: CompletionListenerTwoResponse<Boolean?, Any?>?,
        private val asset: EventAsset,
        private val state: Enums.EventAssetState,
        private val updateDate: Long,
) : OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?) {
        // As with the sharing listener, a null listener also skips updating the asset itself.
        completionListener?.let {
            asset.state = state.value
            asset.updatedAt = updateDate

            it.onResponse(true, asset)
        }
    }
}
