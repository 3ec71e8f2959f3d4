/*
 * Builds the stored record for a photo once its download URL is known, adds it to the event and
 * removes the photo from the archive. Everything except the URL and the timestamps is read from
 * the PhotoUploadSuccessListener that created this listener.
 */
package com.cyvotor.eventphotos.managers

import android.net.Uri
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnSuccessListener

class PhotoDownloadUrlListener(private val parent: PhotoUploadSuccessListener) : OnSuccessListener<Uri> {
    override fun onSuccess(it: Uri) {
        val asset = EventAsset()
        asset.assetId = parent.assetId
        asset.flagCount = 0
        asset.type = Enums.EventAssetType.Image.ordinal
        // State and isApproved follow one rule: a photo needs approval only when the event
        // requires moderation and the uploader is not an admin. For example, moderation on with a
        // non-admin uploader gives NeedApproval and isApproved false.
        asset.state =
            if (parent.event.isRequireModeration && !parent.isAdmin) Enums.EventAssetState.NeedApproval.value
            else Enums.EventAssetState.Approved.value
        asset.url = it.toString()
        asset.isApproved = !parent.event.isRequireModeration || parent.isAdmin
        asset.isAllowShare = parent.allowShare
        asset.creatorId = AccountManager.getInstance().currentUser!!.userId
        // One clock reading fills both fields, so a new asset has equal createdAt and updatedAt.
        val currentTimeMillis = System.currentTimeMillis()
        asset.createdAt = currentTimeMillis
        asset.updatedAt = currentTimeMillis

        parent.manager.addPhotoToEvent(parent.context, parent.event, asset, null)

        // delete from archive since it's just been uploaded
        parent.manager.removeFromArchive(parent.context, parent.event.eventId, parent.assetId)
    }
}
