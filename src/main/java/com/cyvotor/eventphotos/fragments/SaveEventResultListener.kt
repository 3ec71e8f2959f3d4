package com.cyvotor.eventphotos.fragments

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event

/**
 * Only hides progress. Success and failure look the same, and the edited event stays in memory.
 */
internal class SaveEventResultListener(val clickListener: SaveEventClickListener) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        clickListener.fragment.hideProgress()
    }

    override fun onFailure(errorMessage: String?) {
        clickListener.fragment.hideProgress()
    }
}
