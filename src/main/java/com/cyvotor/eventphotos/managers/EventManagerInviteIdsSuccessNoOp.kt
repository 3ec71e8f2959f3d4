/*
 * Accepts a successful task that has no result value and takes no action, so success is not passed
 * on.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnSuccessListener

internal class EventManagerInviteIdsSuccessNoOp(private val completionListener: CompletionListenerTwoResponse<Any?, Any?>?) : OnSuccessListener<Void>{
    override fun onSuccess(result: Void?) {

    }

}
