/*
 * Copies the event name field into the preview title and the event's title on every text change,
 * without trimming.
 */
package com.cyvotor.eventphotos.fragments

import android.text.Editable
import android.text.TextWatcher
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoBoldTextView
import com.cyvotor.eventphotos.models.Event

internal class EventTitleWatcher(val event: Event, val fragment: SettingsFragment) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // requireView throws IllegalStateException if the fragment has no view when the text
        // changes.
        fragment.requireView().findViewById<LatoBoldTextView>(R.id.previewTitleTextView).text = s
        event.title = s.toString()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

}
