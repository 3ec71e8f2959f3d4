/*
 * When the contact write succeeds, adds the contact to the in-memory user's contact list and
 * reports true with the email that was added.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserContact
import com.google.android.gms.tasks.OnSuccessListener

class AddEmailToContactListSuccessListener(private val completionListener: CompletionListenerTwoResponse<Boolean, String?>?,
                                                    private val user: EventUser,
                                                    private val contact: EventUserContact,
                                                    private val email: String) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        // The local contact list changes only when a listener is present, so with a null listener
        // user.contacts is left as it was even after a successful write.
        if (completionListener != null) {
            user.contacts.add(contact)
            completionListener.onResponse(true, email)
        }
    }
}
