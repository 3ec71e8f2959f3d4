/*
 * Click handler for deleting an asset: it turns away viewers, anonymous users and anyone but the
 * asset's creator, each with a message, and only then shows the delete confirm prompt.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.EventAsset

class DeleteClickListener(val fragment: ImagePageFragment, val eventPhoto: EventAsset): View.OnClickListener {
    override fun onClick(view: View) {
        // With no event user settings the role compares as null, so both role checks pass and the
        // owner check decides.
        if (fragment.eventUserSettings?.role == Enums.EventUserRole.Viewer.value) {
            fragment.showMessage(fragment.getString(R.string.viewer_permission_limit))
            return
        } else if (fragment.eventUserSettings?.role == Enums.EventUserRole.Anonymous.value) {
            fragment.showMessage(fragment.getString(R.string.account_required))
            return
        }
        val currentUser = AccountManager.getInstance().currentUser
        // No signed-in user counts as not the owner, so deletion is blocked.
        val isOwner = if (currentUser != null) (currentUser.userId == eventPhoto.creatorId) else false
        if (!isOwner) {
            fragment.showMessage(fragment.getString(R.string.owner_only))
            return
        }
        GeneralHelper.showAlert(fragment.context, fragment.getString(R.string.are_you_sure_delete), DeleteAssetConfirmed(this), DeleteAssetCancelled(this))
    }
}
