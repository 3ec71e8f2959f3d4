/*
 * Receives the chosen asset and records its id as the event's primary photo. It then saves the
 * event, and PrimaryPhotoUpdateListener loads the asset image.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.EventAsset

internal class PrimaryPhotoConfirmListener(val dialogListener: PrimaryPhotoDialogListener): CompletionListenerTwoResponse<String?, EventAsset?> {
    override fun onResponse(responseOne: String?, responseTwo: EventAsset?) {
        // The id is set in memory before updateEvent runs; a null asset sets primaryPhotoId to
        // null.
        dialogListener.clickListener.fragment.event?.primaryPhotoId = responseTwo?.assetId
        EventManager.instance.updateEvent(dialogListener.clickListener.fragment.event, PrimaryPhotoUpdateListener(this, responseTwo))
    }

    override fun onFailure(errorMessage: String?) {
        dialogListener.clickListener.fragment.hideProgress()
    }

}
