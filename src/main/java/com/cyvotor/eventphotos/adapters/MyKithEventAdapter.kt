/*
 * Shows events in data-bound cells and passes a tapped row's event to onClickListener. updateList
 * computes a DiffUtil diff between the current and new lists with EventDiffCallback, swaps the
 * contents, then dispatches the diff so that only the changed rows update. An empty list clears
 * everything with a full refresh, and a null list is ignored.
 */
package com.cyvotor.eventphotos.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.databinding.CellMykithEventBinding
import com.cyvotor.eventphotos.helpers.EventDiffCallback
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserSettings

class MyKithEventAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<MyKithEventAdapter.ViewHolder>() {

     var onClickListener : ((Event) -> Unit)? = null

     private var eventList = ArrayList<Event>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val binder = DataBindingUtil.inflate<CellMykithEventBinding>(LayoutInflater.from(parent.context),
                R.layout.cell_mykith_event, parent, false)

        return ViewHolder(binder)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val event = eventList[position]
        holder.bindEvent(event)

        // The listener is looked up at tap time, so assigning onClickListener later also affects
        // rows that are already bound.
        holder.itemView.setOnClickListener {
            onClickListener?.invoke(event)
        }
    }

    override fun getItemCount(): Int {

        return eventList.size
    }

    fun updateList(list: ArrayList<Event>?) {

        if (list != null) {

            if (!list.isNullOrEmpty()) {

                // The diff is computed before eventList is cleared because the callback is given
                // the live old list; clearing first would leave nothing to compare against.
                val result = DiffUtil.calculateDiff(EventDiffCallback(eventList, list))
                eventList.clear()
                eventList.addAll(list)

                result.dispatchUpdatesTo(this)

            } else {

                eventList.clear()
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(val binder: CellMykithEventBinding) :  androidx.recyclerview.widget.RecyclerView.ViewHolder(binder.root) {

        fun bindEvent(event: Event?) {

            if (event != null) {
                binder.event = event

                // Forces the pending bindings to run now, so the row holds the new event before
                // RecyclerView measures and draws it.
                binder.executePendingBindings()
            }
        }

        /**
         * Binds per-user settings into the same cell; like bindEvent, a null argument leaves the
         * previous binding in place.
         */
        fun bindEventSettings(settings: EventUserSettings?) {

            if (settings != null) {
                binder.eventSettings = settings

                binder.executePendingBindings()
            }
        }
    }
}
