/*
 * Lists events in EventHolder cells. updateList swaps in a new list through a DiffUtil diff, or a
 * full refresh when the new list is empty. Each bind first resets the image to a placeholder and
 * hides the default marker. It then loads the primary photo through EventManager, falling back to
 * the template image when there is no photo id or the lookup fails. Title, date text and the
 * default marker are set directly, and a tap opens EventDetailViewActivity for that event.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.EventDiffCallback
import com.cyvotor.eventphotos.holders.EventHolder
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventTemplate

/**
 * The given list is copied into the adapter's own list, so later changes to the caller's list are
 * not seen here.
 */
class EventAdapter(context: Context?, type: Enums.EventType, eventList: java.util.ArrayList<Event>) : RecyclerView.Adapter<EventHolder>() {
    private var type: Enums.EventType = Enums.EventType.Event
    private var eventList = ArrayList<Event>()
    private var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_main, parent, false)
        return EventHolder(itemView)
    }

    override fun getItemCount(): Int {
        return eventList.size
    }

    /**
     * A null list changes nothing. The diff is computed before eventList is cleared, because
     * EventDiffCallback is given eventList and would otherwise compare against the new contents.
     */
    fun updateList(list: java.util.ArrayList<Event>?) {
        if (list != null) {
            if (!list.isEmpty()) {
                val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(EventDiffCallback(eventList, list))
                eventList.clear()
                eventList.addAll(list)
                result.dispatchUpdatesTo(this)
            } else {
                this.eventList.clear()
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: EventHolder, position: Int) {
        val event: Event? = eventList[position]
        // Holders are recycled, so the image and the marker are reset before the asynchronous load
        // and the checks below.
        holder.eventImageView.setImageResource(R.drawable.temp_event_placeholder)
        holder.defaultIndicatorImageView?.visibility = View.GONE
        // Entries in eventList must not be null.
        if (event!!.primaryPhotoId != null) {
            EventManager.getInstance().getAssetById(event, event.primaryPhotoId, object : CompletionListenerTwoResponse<String, EventAsset> {
                // Either answer is dropped once the holder shows another event, as it may after
                // scrolling or a list change.
                override fun onResponse(responseOne: String, responseTwo: EventAsset?) {
                    if (context != null && responseTwo != null && eventList.getOrNull(holder.bindingAdapterPosition) == event) {
                        Glide.with(context!!).load(responseTwo.url).into(holder.eventImageView)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    if (eventList.getOrNull(holder.bindingAdapterPosition) == event)
                        populateImageViewFromTemplate(context, holder, event)
                }
            })
        } else {
            populateImageViewFromTemplate(context, holder, event)
        }
        if (holder.eventTitleTextView != null) {
            holder.eventTitleTextView!!.text = event.title
        }
        var eventStartDate: String? = null
        // A start of null or 0 counts as unset and falls back to createdAt. An end is appended
        // only when it is set and differs from the start; equal start and end show one date.
        if (event.startDateTime != null && event.startDateTime != 0L) {
            eventStartDate = DateTimeHelper.stringFromEventDate(event.startDateTime)
            if (event.endDateTime != null && event.endDateTime != 0L && event.startDateTime != event.endDateTime) {
                eventStartDate += " - " + DateTimeHelper.stringFromEventDate(event.endDateTime)
            }
            if (holder.eventStartDateTextView != null) {
                holder.eventStartDateTextView!!.text = eventStartDate
            }
            holder.eventStartDateTextView?.visibility = View.VISIBLE
        } else {
            eventStartDate = DateTimeHelper.stringFromEventDate(event.createdAt)
            if (holder.eventStartDateTextView != null) {
                holder.eventStartDateTextView!!.text = eventStartDate
            }
            holder.eventStartDateTextView?.visibility = View.VISIBLE
        }
        val currentUser = AccountManager.getInstance().currentUser
        if (currentUser != null) {
            // The marker hidden above is shown only when the current user's defaultEventId equals
            // this event's id.
            if (currentUser.defaultEventId != null) {
                if (currentUser.defaultEventId == event.eventId) {
                    holder.defaultIndicatorImageView?.visibility = View.VISIBLE
                }
            }
        }
        // The listener captures the event from this bind and is replaced on every rebind.
        holder.itemView.setOnClickListener {
            if (context != null) {
                context!!.startActivity(EventDetailViewActivity.getIntent(context, event))
            }
        }
    }

    private fun populateImageViewFromTemplate(context: Context?, holder: EventHolder, event: Event?) {
        imageFromTemplate(context, holder, event)
    }

    /**
     * Loads the image of every template whose templateId matches; with no match, the placeholder
     * set in onBindViewHolder stays.
     */
    private fun imageFromTemplate(context: Context?, holder: EventHolder?, event: Event?) {
        for (template: EventTemplate in EventManager.getInstance().templates) {
            if (template.templateId == event!!.templateID) {
                if (context != null && holder != null) {
                    Glide.with(context).load(template.imageUrl).into(holder.eventImageView)
                }
            }
        }
    }

    /**
     * Property initializers run before this block, so eventList is already an empty list when the
     * given events are copied in.
     */
    init {
        this.context = context
        this.type = type
        this.eventList.addAll(eventList)
    }
}
