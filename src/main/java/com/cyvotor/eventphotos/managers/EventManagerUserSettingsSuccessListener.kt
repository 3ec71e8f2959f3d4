/*
 * Reads one user's settings document. When it exists, it becomes an EventUserSettings whose
 * settingsId is the document ID, and it goes to the listener with true.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

internal class EventManagerUserSettingsSuccessListener(private val listener: CompletionListenerTwoResponse<Boolean?, EventUserSettings?>?) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            val document = task.result
            // A successful read that finds no document reports failure instead of sending a null
            // response.
            if (document != null && document.exists()) {
                val settings = document.toObject(EventUserSettings::class.java)
                // The settingsId is taken from the document ID, not from a stored field, so it is
                // set after conversion.
                settings!!.settingsId = document.id
                listener?.onResponse(true, settings)
            } else {
                listener?.onFailure("Error")
            }


        }
        // A failed read is reported once, by EventManagerUserSettingsFailureListener, with the
        // same "Error" text as a missing document.
    }

}
