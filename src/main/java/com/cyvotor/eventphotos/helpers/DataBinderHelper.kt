/*
 * Provides data binding adapters that load images into ImageViews with Glide and fall back to a
 * placeholder drawable, or fill TextViews with an event title fetched through EventManager or with
 * a role name. Each adapter is a static method so generated binding code can call it. When the
 * bound value is null, the image adapters show the placeholder and the text adapters leave the
 * view untouched.
 */
package com.cyvotor.eventphotos.helpers

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserSettings

object DataBinderHelper {

    @JvmStatic
    @BindingAdapter("imageUrl")
    fun setImage(imageView: ImageView, urlString: String?) {
        urlString?.let {
            // into() starts an asynchronous load and returns its target at once, so the null check
            // below concerns that returned target, not whether the image later loads.
            val imageResult = Glide.with(imageView).load(it).into(imageView)
            imageResult?.let {

            } ?:{
                imageView.setImageDrawable( ContextCompat.getDrawable(imageView.context, R.drawable.profile_image_placeholder))
            }()
        } ?: {
            imageView.setImageDrawable( ContextCompat.getDrawable(imageView.context, R.drawable.profile_image_placeholder))
        }()
    }

    @JvmStatic
    @BindingAdapter("imageFromAsset")
    fun setImageFromAsset(imageView: ImageView, asset: EventAsset?) {
        asset?.let {
            val url = it.thumbnailUrl
            // Prefer the thumbnail, then fall back to the full image, then to the placeholder
            val imageResult = url?.let {
                Glide.with(imageView).load(it).into(imageView)
            }
            imageResult?.let {

            } ?:{
                // Reached when thumbnailUrl is null, which leaves imageResult null; a non-null
                // thumbnail that later fails to load does not come here.
                asset.url?.let {
                    val anotherImageResult = Glide.with(imageView).load(it).into(imageView)
                    anotherImageResult?.let {

                    }
                } ?: {
                    imageView.setImageDrawable( ContextCompat.getDrawable(imageView.context, R.drawable.profile_image_placeholder))
                }()
            }()
        } ?: {
            imageView.setImageDrawable( ContextCompat.getDrawable(imageView.context, R.drawable.profile_image_placeholder))
        }()
    }

    @JvmStatic
    @BindingAdapter("getEventName")
    fun getEventNameFromID(textView: TextView, redeemedEventId: String?) {
        redeemedEventId?.let{
            // The title is set inside the completion callback, so it appears only after the lookup
            // returns; on failure or a null event the text view keeps whatever it showed before.
            EventManager.getInstance().getEventById(it, object: CompletionListenerTwoResponse<Boolean, Event?> {
                override fun onFailure(errorMessage: String?) {
                }

                override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
                    responseTwo?.let {
                        textView.text = it.title
                    }
                }
            })
        }
    }

    @JvmStatic
    @BindingAdapter("getEventRole")
    fun getEventRole(textView: TextView, eventSettings: EventUserSettings?) {
        eventSettings?.let {
            // Maps the stored role ordinal to an EventUserRole through fromOridinal and shows the
            // constant's name as is.
            textView.text = Enums.EventUserRole.fromOridinal(it.role).name
        }
    }
}
