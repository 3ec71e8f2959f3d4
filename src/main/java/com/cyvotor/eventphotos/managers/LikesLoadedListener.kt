/*
 * Maps every document of a finished likes query to an EventUserLike carrying its document id. It
 * replaces eventAsset.likes with the result and reports onResponse(true, eventAsset). Unlike
 * comments, likes keep the query's order and are not sorted.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserLike
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

class LikesLoadedListener(private val eventAsset: EventAsset,
                          private val listener : CompletionListenerTwoResponse<Boolean?, EventAsset?>?): OnCompleteListener<QuerySnapshot> {
    override fun onComplete(p0: Task<QuerySnapshot>) {
        val likes = arrayListOf<EventUserLike>()
        // A failed query has no result to read; LikesFailureListener reports it.
        if (!p0.isSuccessful) return
        if (p0.result != null) {
            for (doc in p0.result!!){
                val like = doc.toObject(EventUserLike::class.java)
                // A document that maps to null throws at this assertion.
                like!!.likeId = doc.id
                likes.add(like)
            }
            // An empty query still succeeds and leaves the asset with an empty likes list.
            eventAsset.likes = likes
            listener?.onResponse(true, eventAsset)
        } else {
            listener?.onFailure("Task is null")
        }
    }

}
