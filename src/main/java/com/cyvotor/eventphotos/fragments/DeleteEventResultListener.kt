/*
 * Final step of the delete chain. It reaches the fragment through ConfirmDeleteClickListener,
 * CanDeletePermissionListener and CanDeleteClickListener to clear progress, then either closes the
 * screen or shows an error.
 */
package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

internal class DeleteEventResultListener(val confirmListener: ConfirmDeleteClickListener) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        // Only a delete answered true finishes the hosting activity; false keeps the user on this
        // screen with an error.
        confirmListener.permissionListener.clickListener.fragment.hideProgress()
        if (responseOne == true) {
            confirmListener.permissionListener.clickListener.fragment.activity?.finish()
        } else {
            confirmListener.permissionListener.clickListener.fragment.showMessage(confirmListener.permissionListener.clickListener.fragment.context?.getString(R.string.general_error))
        }
    }

    /**
     * A failure only clears progress; no message is shown and the activity stays open.
     */
    override fun onFailure(errorMessage: String?) {
        confirmListener.permissionListener.clickListener.fragment.hideProgress()
    }

}
