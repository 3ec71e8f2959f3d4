/*
 * Finishes adding a photo once a short dynamic link request completes. The link is stored on the
 * asset, the asset map is written to events/{eventId}/assets/{assetId}, and the saved asset is
 * read back through EventManager.getAssetById, which answers the completion listener. A failed
 * link request or a failed write goes to the listener's failure callback instead.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink

class AddPhotoToEventShareLinkListener constructor(private val manager: EventManager,
                                                   private val asset: EventAsset,
                                                   private val event: Event,
                                                   private val completionListener: CompletionListenerTwoResponse<String, EventAsset>?) : OnCompleteListener<ShortDynamicLink> {
    override fun onComplete(task: Task<ShortDynamicLink>) {
        if (task.isSuccessful) {
            // Short link created
            val shortLink = task.result!!.shortLink
            asset.shareLink = shortLink.toString()
            // set without merge options replaces the whole asset document with asset.map.
            manager.defaultStore.collection("events").document(event.eventId).collection("assets").document(asset.assetId).set(asset.map).addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                    // Success is not reported here; the caller is answered by getAssetById with
                    // the asset as re-read from the store.
                    manager.getAssetById(event, asset.assetId, completionListener)
                }
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.w(EventManager.TAG, "Error writing document", e)
                    completionListener?.onFailure(e.localizedMessage)
                }
            })
        } else {
            completionListener?.onFailure(task.exception?.localizedMessage)
        }
    }
}
