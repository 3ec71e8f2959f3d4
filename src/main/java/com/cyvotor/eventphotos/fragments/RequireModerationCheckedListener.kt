/*
 * Writes the negation of a switch's checked state into the event's isRequireModeration flag, so a
 * checked switch stores false.
 */
package com.cyvotor.eventphotos.fragments

import android.widget.CompoundButton
import com.cyvotor.eventphotos.models.Event

internal class RequireModerationCheckedListener(private val event: Event) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        event.isRequireModeration = !isChecked
    }
}
