/*
 * Collects a finished event query into Event objects, each given its document id, and passes the
 * list to onResponse(true, list). An empty result yields an empty list. A failed task is logged as
 * a warning and reported through onFailure with the exception's toString, or null when the task
 * has no exception.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

class MyKithUserEventsListener(private val listener : CompletionListenerTwoResponse<Boolean, List<Event>?>?)
    : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(p0: Task<QuerySnapshot>) {
        if (p0.isSuccessful) {
            val list = ArrayList<Event>()
            for (document in p0.result!!) {
                val e = document.toObject(Event::class.java)
                e!!.eventId = document.id
                list.add(e)
            }
            listener?.onResponse(true, list)
        } else {
            Log.w(EventManager.TAG, "Error getting documents.", p0.exception)
            listener?.onFailure(p0.exception?.toString())
        }
    }
}
