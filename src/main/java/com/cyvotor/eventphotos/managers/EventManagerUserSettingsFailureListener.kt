/*
 * Reports a failed settings read to the optional listener with the fixed message "Error", leaving
 * out the exception's details.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventUserSettings
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.google.android.gms.tasks.OnFailureListener

internal class EventManagerUserSettingsFailureListener(private val listener: CompletionListenerTwoResponse<Boolean?, EventUserSettings?>?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        listener?.onFailure("Error")
    }

}
