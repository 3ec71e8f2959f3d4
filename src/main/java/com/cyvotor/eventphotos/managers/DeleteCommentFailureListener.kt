package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class DeleteCommentFailureListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?): OnFailureListener {
    /**
     * Failure is also reported as onResponse(true, null), with no error detail.
     */
    override fun onFailure(p0: Exception) {
        listener?.onResponse(true, null)
    }

}
