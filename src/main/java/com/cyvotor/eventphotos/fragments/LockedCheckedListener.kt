/*
 * Mirrors a switch's checked state into the held event's isLocked flag on every toggle.
 */
package com.cyvotor.eventphotos.fragments

import android.widget.CompoundButton
import com.cyvotor.eventphotos.models.Event

internal class LockedCheckedListener(private val event: Event) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        event.isLocked = isChecked
    }
}
