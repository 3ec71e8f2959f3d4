/*
 * Confirm callback for the deny prompt: asks the event manager to set the listener's asset to the
 * moderated-denied state within the fragment's event.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager

import org.greenrobot.eventbus.EventBus

class DenyAssetConfirmed(private val click: DenyClickListener): () -> Unit {

    override operator fun invoke() {
        EventManager.getInstance().updateAssetStateForEvent(click.fragment.event, click.eventPhoto, Enums.EventAssetState.ModeratedDenied, object: CompletionListenerTwoResponse<Boolean?, Any?> {
            override fun onResponse(success: Boolean?, two: Any?) {
                click.fragment.hideProgress()
                // Success is a Boolean?, so null and false skip the post; progress is hidden on
                // every outcome, onFailure included.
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
