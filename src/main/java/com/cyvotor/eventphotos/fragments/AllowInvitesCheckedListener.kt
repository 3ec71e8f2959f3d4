/*
 * Copies a switch's checked state straight into the held event's isAllowInvites flag each time the
 * switch is toggled.
 */
package com.cyvotor.eventphotos.fragments

import android.widget.CompoundButton
import com.cyvotor.eventphotos.models.Event

internal class AllowInvitesCheckedListener(private val event: Event) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        event.isAllowInvites = isChecked
    }
}
