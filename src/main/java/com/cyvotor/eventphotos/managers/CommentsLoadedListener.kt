/*
 * Turns a finished comments query into EventUserComment objects attached to the given asset, then
 * signals the caller. Each document is mapped and stamped with its document id. The comments are
 * sorted newest first by CommentCreatedAtComparator, then replace eventAsset.comments before
 * onResponse(true, eventAsset) is called.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserComment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import java.util.Collections

class CommentsLoadedListener(private val eventAsset: EventAsset,
                             private val listener : CompletionListenerTwoResponse<Boolean?, EventAsset?>?): OnCompleteListener<QuerySnapshot> {

    override fun onComplete(p0: Task<QuerySnapshot>) {
        val comments = arrayListOf<EventUserComment>()
        // A failed query has no result to read; CommentsFailureListener reports it.
        if (!p0.isSuccessful) return
        if (p0.result != null) {
            for (doc in p0.result!!){
                // A document that maps to null throws at this assertion. The document id is copied
                // in after mapping so each comment carries it.
                val c = doc.toObject(EventUserComment::class.java)!!
                c.commentId = doc.id
                comments.add(c)
            }
            // Every comment needs a createdAt here, because the comparator asserts it is non-null.
            Collections.sort(comments, CommentCreatedAtComparator)
            eventAsset.comments = comments
            listener?.onResponse(true, eventAsset)
        } else {
            listener?.onFailure("Task is null")
        }
    }
}
