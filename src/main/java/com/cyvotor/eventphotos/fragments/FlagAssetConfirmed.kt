/*
 * Confirm callback for the flag prompt: asks the event manager to set the listener's asset to the
 * flagged state within the fragment's event.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager

import org.greenrobot.eventbus.EventBus

class FlagAssetConfirmed(private val click: FlagClickListener): () -> Unit {

    override operator fun invoke() {
        EventManager.getInstance().updateAssetStateForEvent(click.fragment.event, click.eventPhoto, Enums.EventAssetState.Flagged, object: CompletionListenerTwoResponse<Boolean?, Any?> {
            override fun onResponse(success: Boolean?, two: Any?) {
                click.fragment.hideProgress()
                // Only a true success flag posts the asset-state-updated event; a null or false
                // flag just hides progress, with no message.
                if (success == true) {
                    EventBus.getDefault().post(UIEvents(UIEvents.Event.ASSET_STATE_UPDATED))
                }
            }

            // A failed flag request posts no update event and shows its error.
            override fun onFailure(errorMessage: String) {
                click.fragment.hideProgress()
                click.fragment.showMessage(errorMessage)
            }
        })
    }
}
