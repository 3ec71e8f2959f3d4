/*
 * Handles a tap on an image page's download control: viewers and anonymous users are refused, then
 * anyone but the asset's creator when sharing is off, and otherwise the asset is saved to the
 * device. Videos are saved from their URL under a progress message, with
 * ShareVideoCompletionListener getting the result; images are saved from the fragment's
 * shareBitmap and scanned into the media library.
 */
package com.cyvotor.eventphotos.fragments

import android.media.MediaScannerConnection
import android.view.View
import android.widget.Toast

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.models.EventAsset

class DownloadClickListener(val fragment: ImagePageFragment, val eventPhoto: EventAsset): View.OnClickListener {

    override fun onClick(view: View) {
        // A null eventUserSettings matches neither role, so the sharing rule decides.
        if (fragment.eventUserSettings?.role == Enums.EventUserRole.Viewer.value) {
            fragment.showMessage(fragment.getString(R.string.viewer_permission_limit))
            return
        } else if (fragment.eventUserSettings?.role == Enums.EventUserRole.Anonymous.value) {
            fragment.showMessage(fragment.getString(R.string.account_required))
            return
        }
        val currentUser = AccountManager.getInstance().currentUser
        // With nobody signed in no one is the owner, so only a shareable asset gets saved.
        val isOwner = if (currentUser != null) (currentUser.userId == eventPhoto.creatorId) else false
        if (!eventPhoto.isAllowShare && !isOwner) {
            fragment.showMessage(fragment.getString(R.string.share_not_allowed))
            return
        }
        if (fragment.asset!!.type == Enums.EventAssetType.Video.value) {
            fragment.showProgress(fragment.getString(R.string.saving_video))
            fragment.asset?.let { asset ->
                CameraManager.saveVideoToKithAlbum(fragment.activity, asset.url, ShareVideoCompletionListener(this))
            }
        } else {
            // Without a bitmap, or when saving gives no file, nothing is scanned and no toast
            // appears.
            fragment.shareBitmap?.let { bitmap ->
                CameraManager.saveImageToKithAlbum(fragment.activity, bitmap)?.let { imageFile ->
                    MediaScannerConnection.scanFile(fragment.context, arrayOf(imageFile.absolutePath), arrayOf("image/jpeg"), null)
                    Toast.makeText(fragment.context, R.string.image_saved_library, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
