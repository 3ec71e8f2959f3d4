package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

/**
 * Hides progress. A save that fails (answered false) shows an error; the edits stay on screen and
 * in the in-memory event, so saving again retries them.
 */
internal class SaveEventResultListener(val clickListener: SaveEventClickListener) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        clickListener.fragment.hideProgress()
        if (responseOne != true) clickListener.fragment.showMessage(clickListener.fragment.context?.getString(R.string.general_error))
    }

    override fun onFailure(errorMessage: String?) {
        clickListener.fragment.hideProgress()
    }
}
