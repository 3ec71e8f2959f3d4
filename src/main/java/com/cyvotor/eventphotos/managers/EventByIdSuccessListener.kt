/*
 * Maps a fetched event document to an Event. It fills eventId from the document id, and geoPoint
 * from a "location" GeoPoint field when the document has one.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

class EventByIdSuccessListener(private val listener : CompletionListenerTwoResponse<Boolean, Event?>): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(p0: DocumentSnapshot) {
        if (p0.exists()){
            val event = p0.toObject(Event::class.java)
            if (event != null) {
                if (p0.contains("location")){
                    event.geoPoint  = p0.getGeoPoint("location")
                }
                event.eventId = p0.id
                // Only states numerically below ModeratedApproved are returned. ModeratedApproved
                // and any higher state are reported as a failure.
                if (event.state < Enums.EventAssetState.ModeratedApproved.value){
                    listener.onResponse(true, event)
                }
                else{
                    listener.onFailure("Event state not available")
                }
            }
        }
        else{
            // A missing document counts as success with a null event, so callers must check for
            // null and not rely on onFailure.
            listener.onResponse(true, null)
        }
    }
}
