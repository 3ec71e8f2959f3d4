package com.cyvotor.eventphotos.fragments

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset

/**
 * Loads the template image once its asset arrives. On failure, the event is handed back to
 * fragment.updateImageOnTemplate while the fragment still has its view.
 */
class BindEventImageListener(val event: Event, val fragment: SettingsFragment): CompletionListenerTwoResponse<String, EventAsset> {
    override fun onResponse(responseOne: String?, responseTwo: EventAsset?) {
        // The ImageView is touched only inside runOnUiThread. Nothing runs once the fragment has
        // no activity or no view.
        fragment.activity?.runOnUiThread(object: Runnable {
            override fun run() {
                fragment.view?.findViewById<ImageView>(R.id.eventTemplateImageView)?.let {
                    Glide.with(it).load(responseTwo?.url).into(it)
                }
            }

        })
    }

    override fun onFailure(errorMessage: String?) {
        if (fragment.view != null) fragment.updateImageOnTemplate(event)
    }
}
