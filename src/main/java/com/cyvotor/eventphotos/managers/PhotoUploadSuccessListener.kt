/*
 * Runs after storage accepts the photo bytes. It deletes the local file at the uri's path, then
 * passes itself to PhotoDownloadUrlListener. That listener reads manager, event, assetId, isAdmin,
 * allowShare and context from it to build the asset.
 */
package com.cyvotor.eventphotos.managers

import android.content.Context
import android.net.Uri
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File

/**
 * Runs once the photo bytes are stored, then asks for the photo's download URL.
 */
class PhotoUploadSuccessListener(val manager: EventManager, private val uri: Uri, private val reference: StorageReference, val assetId: String, val event: Event, val isAdmin: Boolean, val allowShare: Boolean, val context: Context?) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
        val file = File(uri.path)
        // The exists check lets the chain go on when the path names no file.
        if (file.exists()) {
            file.delete()
        }

        reference.downloadUrl.addOnSuccessListener(PhotoDownloadUrlListener(this))
    }
}
