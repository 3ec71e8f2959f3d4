/*
 * Resolves a single asset document fetch into one of two results. On success it calls onResponse
 * with the asset id and the mapped EventAsset. Otherwise it calls onFailure with a reason string,
 * with separate messages for a failed task, a null result and a document that does not exist.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

class GetAssetByIdListener(private val completionListener : CompletionListenerTwoResponse<String, EventAsset>?)
    : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(p0: Task<DocumentSnapshot>) {
        if (p0.isSuccessful){
            val document = p0.result
            if (document != null) {

                if (document.exists()){
                    val eventAsset = document.toObject(EventAsset::class.java)
                    // The document id is copied onto the asset, so the caller receives it both as
                    // the first argument and inside the object.
                    eventAsset?.assetId = document.id
                    completionListener?.onResponse(eventAsset?.assetId, eventAsset)
                }
                else{
                    completionListener?.onFailure("Document does not exists")
                }

            } else {
                completionListener?.onFailure("Document is null")
            }
        } else {
            Log.d(EventManager.TAG, "get failed with ", p0.exception)
            // The failure text is the exception's toString, which includes the class name. The
            // failure listeners use the localized message instead.
            completionListener?.onFailure(p0.exception!!.toString())
        }
    }

}
