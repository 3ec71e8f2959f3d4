/*
 * Finishes the primary-photo change once EventManager.updateEvent answers: it hides progress and
 * shows the new asset in the template image. It reaches the fragment through
 * PrimaryPhotoConfirmListener and its dialog listener.
 */
package com.cyvotor.eventphotos.fragments

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset

internal class PrimaryPhotoUpdateListener(val confirmListener: PrimaryPhotoConfirmListener, val asset: EventAsset?): CompletionListenerTwoResponse<Boolean, Event?> {
    /**
     * responseOne is not checked; the asset given at construction is loaded on any response.
     */
    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
        confirmListener.dialogListener.clickListener.fragment.hideProgress()
        // The image view is touched only on the UI thread. Nothing loads while the fragment is
        // detached or has no view.
        confirmListener.dialogListener.clickListener.fragment.activity?.runOnUiThread(object: Runnable {
            override fun run() {
                confirmListener.dialogListener.clickListener.fragment.view?.findViewById<ImageView>(R.id.eventTemplateImageView)?.let {
                    Glide.with(it).load(asset?.url).into(it)
                }
            }

        })
    }

    /**
     * On failure only the progress is hidden, and the template image is left as it was.
     */
    override fun onFailure(errorMessage: String?) {
        confirmListener.dialogListener.clickListener.fragment.hideProgress()
    }

}
