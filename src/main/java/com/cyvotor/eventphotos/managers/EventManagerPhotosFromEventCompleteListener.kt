/*
 * Loads an event's assets from a query result. Each document becomes an EventAsset whose assetId
 * is the document ID, and the finished list is stored on the event before the optional callback
 * gets true.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

internal class EventManagerPhotosFromEventCompleteListener(private val event: Event, private val completionListener: CompletionListener?) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val list = ArrayList<EventAsset>()
            for (document in task.result!!) {
                val asset = document.toObject(EventAsset::class.java)
                asset.assetId = document.id
                list.add(asset)
            }
            // This replaces any earlier assets rather than adding to them; an empty result leaves
            // an empty list.
            event.assets = (list)
            completionListener?.onComplete(true)
        } else {
            // On failure, the event's assets stay as they were.
            completionListener?.onComplete(false)
        }
    }

}
