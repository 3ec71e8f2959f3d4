/*
 * Listens for Firestore query snapshots and, for each document, converts it to an Event and sets
 * its eventId from the document id.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.Event
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class ConfigureListenerForMyEventsListener : EventListener<QuerySnapshot?> {
    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // Firestore delivers a null snapshot together with an error, so the loop is skipped in
        // that case.
        if (snapshot != null && snapshot.documents != null) {
            for (document in snapshot.documents) {
                val event = document.toObject(Event::class.java)
                event!!.eventId = document.id
            }
        }
    }
}
