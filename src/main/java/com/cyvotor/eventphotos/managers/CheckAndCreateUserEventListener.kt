/*
 * Wraps an event lookup so that, when the lookup succeeds but finds no event, a default group
 * event is created for the signed-in user. Creation is a chain of callbacks: createEvent, then
 * updateEventSettings making the current user Admin, then setDefaultEventId. Only at the end of
 * that chain is the caller answered with the locally built event. Lookup results that failed or
 * already carry an event, and lookup failures, are forwarded unchanged.
 */
package com.cyvotor.eventphotos.managers

import android.app.Activity
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class CheckAndCreateUserEventListener constructor(private val manager: EventManager,
                                                  private val completionListener: CompletionListenerTwoResponse<Boolean, Event?>?,
                                                  private val activity: Activity, private val user: FirebaseUser) : CompletionListenerTwoResponse<Boolean, Event?> {
    override fun onResponse(responseOne: Boolean, responseTwo: Event?) {
        // Only a successful lookup with a null event leads to creation. Any other answer is passed
        // straight through.
        if (responseOne && responseTwo == null) {
            // With no current user in AccountManager no event is created, and the caller gets
            // false with no event.
            if (AccountManager.getInstance().currentUser == null) {
                completionListener?.onResponse(false, null)
                return
            }
            val event = Event()
            event.type = Enums.EventType.Group.value
            event.title = activity.getString(R.string.anonymous_user_event_title)
            event.startDateTime = 0
            event.endDateTime = 0
            val randomTemplate = EventManager.getInstance().getRandomTemplate()
            // A random template is used when getRandomTemplate returns one; otherwise the
            // default_template_id string resource is the fallback.
            if (randomTemplate != null) event.templateID = randomTemplate.templateId else event.templateID = activity.getString(R.string.default_template_id)
            event.isAllowInvites = false
            event.isRequireModeration = false
            // The upload cap comes from ConfigManager when it holds a value; when it is null,
            // Constants.kDefaultMaxUploadsPerFreeStream is used.
            val maxUploads = ConfigManager.getInstance().maxUploadsPerFreeStream
            if (maxUploads != null) {
                event.maxUploads = maxUploads.toInt()
            } else {
                event.maxUploads = Constants.kDefaultMaxUploadsPerFreeStream
            }
            manager.createEvent(activity, event, user.uid, object : CompletionListenerTwoResponse<Boolean, Event?> {
                // From here on, the local event object is used, not createdEvent.
                override fun onResponse(responseOne: Boolean, createdEvent: Event?) {
                    // The flag from createEvent is not checked, so settings are written whether or
                    // not creation reported success.
                    val settings = EventUserSettings()
                    settings.role = Enums.EventUserRole.Admin.value
                    settings.createdAt = System.currentTimeMillis()
                    // updatedAt copies createdAt, so a new settings record starts with both
                    // timestamps equal.
                    settings.updatedAt = settings.createdAt
                    val currentUser = AccountManager.getInstance().currentUser
                    if (currentUser == null) {
                        completionListener?.onFailure(activity.getString(R.string.general_error))
                        return
                    }
                    // Settings use the AccountManager user, while the default event id below uses
                    // the FirebaseAuth user's uid.
                    EventManager.getInstance().updateEventSettings(event, currentUser, settings, object : CompletionListener {
                        // The success flag from updateEventSettings is not checked; every path
                        // below answers the caller with true.
                        override fun onComplete(success: Boolean) {
                            val user = FirebaseAuth.getInstance().currentUser
                            if (user != null) {
                                // Whether setDefaultEventId succeeds or fails, the caller receives
                                // true with the event. With no FirebaseAuth user this step is
                                // skipped and the result is still true.
                                manager.setDefaultEventId(activity, user.uid, object : CompletionListenerTwoResponse<Boolean, Event?> {
                                    override fun onResponse(responseOne: Boolean, responseTwo: Event?) {
                                        completionListener?.onResponse(true, event)
                                    }

                                    override fun onFailure(errorMessage: String) {
                                        completionListener?.onResponse(true, event)
                                    }
                                })
                            } else {
                                completionListener?.onResponse(true, event)
                            }
                        }
                    })
                }

                override fun onFailure(errorMessage: String) {
                    completionListener?.onFailure(errorMessage)
                }
            })
        } else {
            // For example, a failed lookup (false, null) or a found event (true, event) reaches
            // the caller as it is.
            completionListener?.onResponse(responseOne, responseTwo)
        }
    }

    override fun onFailure(errorMessage: String) {
        completionListener?.onFailure(errorMessage)
    }
}
