/*
 * Turns an upload query into a count: on success, the callback gets true and the number of
 * documents returned.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

internal class EventManagerNumberOfUploadsListener(private val callback: CompletionListenerTwoResponse<Boolean, Int>?) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            // A null result sends nothing at all; a failed query sends false with a count of zero.
            if (callback != null && task.result != null)
                callback.onResponse(true, task.result!!.size())
        } else {
            callback?.onResponse(false, 0)

        }
    }
}
