/*
 * When the asset write succeeds, reloads the asset by id through EventManager.getAssetById and
 * passes the completion listener along, so the caller gets the stored asset rather than the local
 * object.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnSuccessListener

class AddPhotoToEventSuccessListener(private val manager: EventManager,
                                              private val event: Event,
                                              private val asset: EventAsset,
                                              private val completionListener: CompletionListenerTwoResponse<String, EventAsset>?) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        manager.getAssetById(event, asset.assetId, completionListener)
    }
}
