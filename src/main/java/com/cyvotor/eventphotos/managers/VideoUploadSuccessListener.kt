/*
 * After the video bytes are stored, asks for the video's download URL and passes itself to
 * VideoDownloadUrlListener, which reaches the thumbnail URL and the chain's settings through it.
 */
package com.cyvotor.eventphotos.managers

import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

/**
 * Keeps the thumbnail download URL (thumbnailUri) until the video's own download URL is fetched.
 */
class VideoUploadSuccessListener(val thumbListener: VideoThumbDownloadListener, val reference: StorageReference, val thumbnailUri: Uri) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
        reference.downloadUrl.addOnSuccessListener(VideoDownloadUrlListener(this))
            .addOnFailureListener { e -> thumbListener.uploadListener.completionListener?.onFailure(e.localizedMessage) }
    }
}
