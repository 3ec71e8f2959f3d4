package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class FlagCommentFailureListener(private val listener : CompletionListenerTwoResponse<Any?, Any?>?): OnFailureListener {
    /**
     * Reports onResponse(false, null) on failure; the exception is not passed on.
     */
    override fun onFailure(p0: Exception) {
        listener?.onResponse(false, null)
    }

}
