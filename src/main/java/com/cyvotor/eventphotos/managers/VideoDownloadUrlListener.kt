/*
 * Ends the video upload chain: given the video's download URL, it builds a video asset that also
 * carries the thumbnail URL. It adds the asset to the event, deletes the local thumbnail file and
 * removes the asset from the archive. Upload settings come from the VideoThumbUploadListener that
 * started the chain, reached through parent.thumbListener.uploadListener.
 */
package com.cyvotor.eventphotos.managers

import android.net.Uri
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnSuccessListener
import java.io.File

class VideoDownloadUrlListener(private val parent: VideoUploadSuccessListener) : OnSuccessListener<Uri> {
    override fun onSuccess(it: Uri) {
        val grandParent = parent.thumbListener.uploadListener
        val asset = EventAsset()
        // The asset id is the uuid used in the storage path, while the archive removal below uses
        // the separate assetId field.
        asset.assetId = grandParent.uuid
        asset.flagCount = 0
        // The thumbnail's download URL, passed down from VideoThumbDownloadListener.
        asset.thumbnailUrl = parent.thumbnailUri.toString()
        asset.type = Enums.EventAssetType.Video.ordinal
        asset.state =
            if (grandParent.event.isRequireModeration && !grandParent.isAdmin) Enums.EventAssetState.NeedApproval.value
            else Enums.EventAssetState.Approved.value
        asset.url = it.toString()
        asset.isApproved = !grandParent.event.isRequireModeration || grandParent.isAdmin
        asset.isAllowShare = grandParent.allowShare
        asset.creatorId = AccountManager.getInstance().currentUser!!.userId
        val currentTimeMillis = System.currentTimeMillis()
        asset.createdAt = currentTimeMillis
        asset.updatedAt = currentTimeMillis

        grandParent.manager.addPhotoToEvent(grandParent.context, grandParent.event, asset, null)

        val thumbnailFile = grandParent.thumbFile
        // VideoThumbDownloadListener already deletes this file, so the exists check lets this
        // second attempt pass quietly.
        if (thumbnailFile != null && thumbnailFile.exists()) {
            thumbnailFile.delete()
        }
        // delete from archive since it's just been uploaded
        grandParent.manager.removeFromArchive(grandParent.context, grandParent.event.eventId, grandParent.assetId)
    }
}
