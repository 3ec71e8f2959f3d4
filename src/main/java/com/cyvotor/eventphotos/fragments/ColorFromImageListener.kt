/*
 * Glide request listener that, once an image loads, takes a colour from its bitmap through
 * GeneralHelper.colorFromImage and applies it to the preview title text.
 */
package com.cyvotor.eventphotos.fragments

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoBoldTextView
import com.cyvotor.eventphotos.helpers.GeneralHelper

internal class ColorFromImageListener(val imageUrl: String, val fragment: SettingsFragment) : RequestListener<Drawable?> {
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        if (resource != null) {
            // The cast requires the loaded resource to be a BitmapDrawable; any other Drawable
            // type throws ClassCastException here.
            val bitmapDrawable = resource as BitmapDrawable

            val bitmap = bitmapDrawable.bitmap
            // Tint the preview title with a colour picked from the loaded image, unless the view is
            // gone by then
            GeneralHelper.colorFromImage(bitmap) { color ->
                fragment.view?.findViewById<LatoBoldTextView>(R.id.previewTitleTextView)?.setTextColor(color)
            }
        }
        // Returning false leaves Glide to deliver the resource to its target as usual, so the
        // image still shows.
        return false
    }

    /**
     * False lets Glide run its normal failure handling.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
        return false
    }

}
