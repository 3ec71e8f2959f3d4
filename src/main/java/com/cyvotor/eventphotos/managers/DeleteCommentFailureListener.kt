package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class DeleteCommentFailureListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?): OnFailureListener {
    /**
     * Failure is reported as onResponse(false, null), with no error detail.
     */
    override fun onFailure(p0: Exception) {
        listener?.onResponse(false, null)
    }

}
