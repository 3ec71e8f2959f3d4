/*
 * Handles the button that turns sharing of one asset on or off from an ImagePageFragment. A click
 * is refused with a message for anonymous users and for anyone but the asset's creator. Otherwise
 * the opposite of the current sharing flag is sent to EventManager, and the page's buttons are
 * redrawn from the asset it returns.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser

class SharingToggleClickListener(
    private val imagePage: ImagePageFragment,
    private val eventPhoto: EventAsset
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (imagePage.eventUserSettings != null &&
            imagePage.eventUserSettings!!.role == Enums.EventUserRole.Anonymous.value
        ) {
            imagePage.showMessage(imagePage.getString(R.string.account_required))
            return
        }

        // With no signed-in user isOwner stays false, so the click ends with the owner-only
        // message.
        var isOwner = false
        val user: EventUser? = AccountManager.instance.currentUser
        if (user != null)
            isOwner = user.userId == eventPhoto.creatorId
        if (!isOwner) {
            imagePage.showMessage(imagePage.getString(R.string.owner_only))
            return
        }
        val isAllow = !eventPhoto.isAllowShare
        EventManager.instance.updateAssetSharingForEvent(
            imagePage.event,
            eventPhoto, isAllow,
            object : CompletionListenerTwoResponse<Boolean?, EventAsset?> {
                override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {
                    // Buttons are redrawn only when both the returned asset and the page's
                    // settings are present.
                    if(responseTwo != null && imagePage.eventUserSettings != null)
                    imagePage.processButtons(responseTwo,imagePage.eventUserSettings!!)
                }

                override fun onFailure(errorMessage: String?) {
                    // On failure the page's progress indicator is hidden and nothing else changes.
                    imagePage.hideProgress()
                }
            })
    }
}
