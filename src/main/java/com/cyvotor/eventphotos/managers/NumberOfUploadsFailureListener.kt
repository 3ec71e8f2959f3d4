/*
 * A failed upload count is reported through onResponse(false, 0) and not through onFailure.
 * Callers must check the flag before trusting the count.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

class NumberOfUploadsFailureListener(private val callback: CompletionListenerTwoResponse<Boolean, Int>?) : OnFailureListener{

    override fun onFailure(p0: Exception) {
        callback?.onResponse(false, 0)
    }


}
