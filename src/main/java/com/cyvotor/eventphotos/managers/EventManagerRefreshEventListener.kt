/*
 * When an operation completes, posts a UI_REFRESH event carrying the updated event to the default
 * EventBus, whether or not the operation succeeded.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.models.Event
import org.greenrobot.eventbus.EventBus

internal class EventManagerRefreshEventListener(private val updatedEvent: Event) : CompletionListener {
    override fun onComplete(success: Boolean) {
        EventBus.getDefault().post(UIEvents(UIEvents.Event.UI_REFRESH, updatedEvent))
    }

}
