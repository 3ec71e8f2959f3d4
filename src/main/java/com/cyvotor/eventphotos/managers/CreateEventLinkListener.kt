/*
 * Builds three short dynamic links for an event one after another, then saves the event. The
 * viewer result arrives here, and the member and admin links are requested in nested callbacks.
 * Nesting keeps writeEvent from running until all three links are set on the event. The nested
 * callbacks are registered with the activity, so they stop being delivered once it stops.
 */
package com.cyvotor.eventphotos.managers

import android.app.Activity
import android.net.Uri
import com.cyvotor.eventphotos.helpers.DynamicLinkHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

class CreateEventLinkListener(private val manager: EventManager,
                              private val event: Event,
                              private val viewerLink: String?,
                              private val activity: Activity,
                              private val memberCode: String?,
                              private val adminCode: String?,
                              private val completionListener : CompletionListenerTwoResponse<Boolean, Event?>?): OnCompleteListener<ShortDynamicLink> {
    override fun onComplete(viewerTask: Task<ShortDynamicLink>){
        // On success the short Uri is stored as text. Otherwise the viewerLink passed to the
        // constructor is kept.
        if (viewerTask.isSuccessful){
            val link = viewerTask.result!!.shortLink
            event.viewerLink = ("" + link)
        }
        else{
            event.viewerLink = viewerLink
        }
        // The member URL is built from the event after viewerLink has been set, with memberCode as
        // the code argument.
        val urlString = DynamicLinkHelper.generateUrl(activity, event, null, memberCode, true)

        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(Uri.parse(urlString))
            .buildShortDynamicLink()
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    val link = task.result!!.shortLink
                    event.memberLink = ("" + link)
                }
                else{
                    // A failed member link falls back to the viewerLink argument, not to the short
                    // viewer link stored above.
                    event.memberLink = viewerLink
                }
                // The admin URL is built the same way as the member URL, but with adminCode as the
                // code argument.
                val adminUrlString = DynamicLinkHelper.generateUrl(activity, event, null, adminCode, true)
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(Uri.parse(adminUrlString))
                    .buildShortDynamicLink()
                    .addOnCompleteListener(activity) { adminTask ->
                        if (adminTask.isSuccessful) {
                            val adminLink = adminTask.result!!.shortLink
                            event.adminLink = ("" + adminLink)
                        }
                        else{
                            event.adminLink = viewerLink
                        }
                        // This runs only after the admin link task completes, whatever its
                        // outcome. It passes the original completionListener through to the save.
                        manager.writeEvent(event, completionListener)
                    }
            }
    }
}
