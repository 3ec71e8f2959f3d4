package com.cyvotor.eventphotos.fragments

import android.view.View

import com.cyvotor.eventphotos.events.UIEvents

import org.greenrobot.eventbus.EventBus

/**
 * Single shared, stateless click handler that posts a toggle-buttons UI event on the default
 * EventBus.
 */
object ToggleButtonsClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        EventBus.getDefault().post(UIEvents(UIEvents.Event.TOGGLE_BUTTONS))
    }

}
