package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

internal class DeleteEventResultListener(val confirmListener: ConfirmDeleteClickListener) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        // Any response, even responseOne false, finishes the hosting activity. Only onFailure
        // keeps the user on this screen.
        confirmListener.permissionListener.clickListener.fragment.hideProgress()
        confirmListener.permissionListener.clickListener.fragment.activity?.finish()
    }

    override fun onFailure(errorMessage: String?) {
        confirmListener.permissionListener.clickListener.fragment.hideProgress()
    }

}
