/*
 * Binds a fixed list of templates to cell_event_type rows, each showing the template's name, its
 * description and an image that Glide loads from imageUrl over a placeholder. A tap is reported
 * over the default EventBus rather than through a callback, so the adapter holds no reference to
 * the screen that lists it.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.models.EventTemplate
import org.greenrobot.eventbus.EventBus

/**
 * One row per template. A tap posts SELECT_TEMPLATE with the template, which EventTypeActivity
 * waits for.
 */
class EventTypeAdapter(private val context: Context, private val templates: List<EventTemplate>) : RecyclerView.Adapter<EventTypeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_event_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val template = templates[position]

        holder.titleTextView.text = template.name
        holder.descriptionTextView.text = template.description

        // The placeholder is set first, so a recycled row never keeps another template's image.
        holder.templateImageView.setImageResource(R.drawable.temp_event_placeholder)
        // With no imageUrl the placeholder set above stays. Otherwise Glide loads the image into
        // the view asynchronously and replaces the placeholder when it is done.
        if (template.imageUrl != null) {
            Glide.with(context).load(template.imageUrl).into(holder.templateImageView)
        }

        // The listener captures this position's template, so rebinding a recycled row replaces it
        // with the new row's template.
        holder.itemView.setOnClickListener {
            EventBus.getDefault().post(UIEvents(UIEvents.Event.SELECT_TEMPLATE, template))
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes a layout that lacks any of these ids fail when the holder is created, not
         * later when a row is bound.
         */
        val templateImageView = itemView.findViewById<ImageView>(R.id.templateImageView)!!
        val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)!!
        val descriptionTextView = itemView.findViewById<TextView>(R.id.descriptionTextView)!!
    }
}
