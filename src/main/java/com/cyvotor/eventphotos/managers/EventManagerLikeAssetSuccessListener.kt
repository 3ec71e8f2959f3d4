/*
 * Reports a successful like task to the optional listener as a response of true with a null second
 * value.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnSuccessListener

internal class EventManagerLikeAssetSuccessListener(private val listener: CompletionListenerTwoResponse<Any?, Any?>?) :OnSuccessListener<Void>{
    override fun onSuccess(result: Void?) {
        listener?.onResponse(true, null)
    }

}
