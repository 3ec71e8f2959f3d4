/*
 * Confirm callback for the delete prompt: asks the event manager to remove the listener's asset
 * from the fragment's event.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager

import org.greenrobot.eventbus.EventBus

class DeleteAssetConfirmed(private val click: DeleteClickListener): () -> Unit {

    override operator fun invoke() {
        EventManager.getInstance().deletePhotoFromEvent(click.fragment.event, click.eventPhoto, object: CompletionListenerTwoResponse<Boolean?, Any?> {
            override fun onResponse(success: Boolean?, two: Any?) {
                click.fragment.hideProgress()
                // Only a true success flag posts the asset-state-updated event; null, false and
                // onFailure just hide progress, with no message shown.
                if (success == true) {
                    EventBus.getDefault().post(UIEvents(UIEvents.Event.ASSET_STATE_UPDATED))
                }
            }

            override fun onFailure(errorMessage: String) {
                click.fragment.hideProgress()
            }
        })
    }
}
