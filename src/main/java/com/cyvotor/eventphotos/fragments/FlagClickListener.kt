/*
 * Click handler for flagging an asset: viewers, anonymous users and the asset's own creator are
 * turned away with a message; everyone else gets the flag confirm prompt.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.EventAsset

class FlagClickListener(val fragment: ImagePageFragment, val eventPhoto: EventAsset): View.OnClickListener {
    override fun onClick(view: View) {
        // Null event user settings make the role null, so neither role check stops the click.
        if (fragment.eventUserSettings?.role == Enums.EventUserRole.Viewer.value) {
            fragment.showMessage(fragment.getString(R.string.viewer_permission_limit))
            return
        } else if (fragment.eventUserSettings?.role == Enums.EventUserRole.Anonymous.value) {
            fragment.showMessage(fragment.getString(R.string.account_required))
            return
        }
        val currentUser = AccountManager.getInstance().currentUser
        val isOwner = if (currentUser != null) (currentUser.userId == eventPhoto.creatorId) else false
        // The reverse of the delete rule: the creator may not flag their own asset, while a
        // signed-out user is never the owner and gets through.
        if (isOwner) {
            fragment.showMessage(fragment.getString(R.string.flag_not_allowed_by_owner))
            return
        }
        GeneralHelper.showAlert(fragment.context, fragment.getString(R.string.confirm_flag_asset), FlagAssetConfirmed(this), FlagAssetCancelled(this))
    }
}
