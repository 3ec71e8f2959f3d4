/*
 * Caches the child views of one event row so that a RecyclerView adapter can bind event data
 * without calling findViewById again on each bind.
 */
package com.cyvotor.eventphotos.holders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoRegularTextView
import com.cyvotor.eventphotos.extensions.RobotoRegularTextView

class EventHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * These fields have inferred platform types, so a missing id gives null here and only fails
     * later, when a caller uses the field.
     */
    val eventImageView = itemView.findViewById<ImageView>(R.id.eventImageView)
    val eventTitleTextView = itemView.findViewById<RobotoRegularTextView>(R.id.eventTitleTextView)
    val eventStartDateTextView = itemView.findViewById<LatoRegularTextView>(R.id.eventStartDateTextView)
    val defaultIndicatorImageView = itemView.findViewById<ImageView>(R.id.defaultIndicatorImageView)

}
