/*
 * Toggles the current user's like on the asset shown by an ImagePageFragment. On a click it asks
 * the asset whether the signed-in user already likes it, then calls EventManager to unlike or like
 * it. Once that call reports back, it asks the page to redraw its likes.
 */
package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.EventAsset

class LikeClickListener(
    private val imagePage: ImagePageFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Does nothing when the page has no asset yet.
        if (imagePage.asset != null) {
            // When no user is signed in, a null id is what gets checked against the asset's likes.
            if (imagePage.asset!!.doesUserLikeAsset(AccountManager.instance.currentUser?.userId)) {
                EventManager.instance.unlikeAsset(imagePage.event,
                    imagePage.asset, object : CompletionListenerTwoResponse<Boolean?, EventAsset?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {
                            imagePage.refreshLikes()
                        }

                        // Failures are ignored, so the like display stays as it was.
                        override fun onFailure(errorMessage: String?) {}
                    })
            } else {
                EventManager.instance.likeAsset(imagePage.event,
                    imagePage.asset, object : CompletionListenerTwoResponse<Any?, Any?> {
                        override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                            imagePage.refreshLikes()
                        }

                        override fun onFailure(errorMessage: String?) {}
                    })
            }
        }
    }
}
