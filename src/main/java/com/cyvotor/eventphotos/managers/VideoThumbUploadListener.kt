/*
 * Holds the settings for one video upload and starts the chain once the thumbnail bytes are
 * stored, by asking for the thumbnail's download URL. Each later listener reads manager, event,
 * uuid, uri, isAdmin, allowShare, context and assetId from this object and reports failures to
 * completionListener, which may be null.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventAsset
import android.content.Context
import android.net.Uri
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File

class VideoThumbUploadListener(val manager: EventManager,
                               val thumbnailReference: StorageReference,
                               val thumbFile: File?,
                               val event: Event,
                               val uuid: String,
                               val uri: Uri,
                               val completionListener: CompletionListenerTwoResponse<String, EventAsset>?,
                               val isAdmin: Boolean,
                               val allowShare: Boolean,
                               val context: Context?,
                               val assetId: String) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
        thumbnailReference.downloadUrl.addOnSuccessListener(VideoThumbDownloadListener(this))
            .addOnFailureListener { e -> completionListener?.onFailure(e.localizedMessage) }
    }
}
