/*
 * Converts a query result into a list of Event objects, gives each one its document ID as eventId,
 * and passes the list with true to the optional listener.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

internal class EventManagerUserEventsListener(private val listener: CompletionListenerTwoResponse<Boolean, List<Event>?>?) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val list = ArrayList<Event>()
            for (document in task.result!!) {
                val event = document.toObject(Event::class.java)
                event.eventId = document.id
                list.add(event)
            }

            // An empty result still counts as success and sends an empty list.
            listener?.onResponse(true, list)

        } else {
            // On failure, the error is logged, and the exception's toString text, not its
            // localized message, goes to onFailure.
            Log.w(EventManager.TAG, "Error getting documents.", task.exception)
            listener?.onFailure(task.exception!!.toString())
        }
    }

}
