/*
 * Handles a job document fetch. An existing document becomes an EventJob stamped with its document
 * id and is sent as onResponse(jobId, job). A missing document or a failed task goes to onFailure.
 */
package com.cyvotor.eventphotos.managers

import android.util.Log
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventJob
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

class JobByIdListener(private val completionListener : CompletionListenerTwoResponse<Any?, Any?>?)
    : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(taks: Task<DocumentSnapshot>) {
        if (taks.isSuccessful){
            // On success the result is asserted non-null, and so is the mapped EventJob below. A
            // null from either throws and never reaches onFailure.
            val document = taks.result!!
            if (document.exists()) {
                val eventJob = document.toObject(EventJob::class.java)!!
                eventJob.jobId = document.id
                completionListener?.onResponse(eventJob.jobId, eventJob)
            } else {
                completionListener?.onFailure("Document does not exists")
            }
        } else {
            Log.d(EventManager.TAG, "get failed with ", taks.exception)
            // A failed task is logged at debug level before the exception's toString is passed on.
            completionListener?.onFailure(taks.exception!!.toString())
        }
    }
}
