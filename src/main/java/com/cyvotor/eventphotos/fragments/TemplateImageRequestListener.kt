/*
 * Reacts to a Glide drawable load by taking a color from the loaded bitmap through GeneralHelper
 * and applying it to the preview title inside the given SettingsFragment's view. Neither callback
 * consumes the event, so Glide still hands the image or the failure to its target as usual.
 */
package com.cyvotor.eventphotos.fragments

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoBoldTextView
import com.cyvotor.eventphotos.helpers.GeneralHelper

class TemplateImageRequestListener(private val context: Context, private val imageUrl: String,
                                      private val fragment: SettingsFragment) : RequestListener<Drawable> {

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        resource?.let{
            // Tint the preview title with a color picked from the loaded image
            GeneralHelper.colorFromImage((it as BitmapDrawable).bitmap) { color ->
                fragment.view?.findViewById<LatoBoldTextView>(R.id.previewTitleTextView)?.let {
                    it.setTextColor(color)
                }
            }
        }
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                              isFirstResource: Boolean): Boolean {
        return false
    }
}
