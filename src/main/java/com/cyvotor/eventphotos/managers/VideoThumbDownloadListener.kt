/*
 * Once the thumbnail URL is known, it deletes the local thumbnail file and uploads the video
 * itself. It passes the thumbnail URL on to VideoUploadSuccessListener for the final asset.
 */
package com.cyvotor.eventphotos.managers

import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageMetadata

class VideoThumbDownloadListener(val uploadListener: VideoThumbUploadListener) : OnSuccessListener<Uri> {
    override fun onSuccess(it: Uri) {
        val thumbFile = uploadListener.thumbFile
        if (thumbFile != null && thumbFile.exists()) {
            thumbFile.delete()
        }

        val storageRef = uploadListener.manager.storage.reference
        // The video is stored at events/<eventId>/<uuid>.mp4, so two uploads with the same uuid in
        // one event write to the same object.
        val reference = storageRef.child("events/${uploadListener.event.eventId}/${uploadListener.uuid}.mp4")
        val metadata = StorageMetadata.Builder()
            .setContentType("video/mp4")
            .build()
        val uploadTask = reference.putFile(uploadListener.uri, metadata)
        uploadTask.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                // The failure reaches the optional completion listener only as its message text.
                uploadTask.cancel()
                uploadListener.completionListener?.onFailure(e.localizedMessage)
            }
        }).addOnSuccessListener(VideoUploadSuccessListener(this, reference, it))
    }
}
