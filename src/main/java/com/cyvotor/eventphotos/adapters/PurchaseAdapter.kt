/*
 * Shows a user's purchases in a RecyclerView, one data-bound cell per purchase. Tapping a purchase
 * that names a redeemed event opens that event's detail screen. The list given to the constructor
 * is the adapter's backing store. updatePurchases changes it in place, diffs the old contents
 * against the new and animates the changes.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.databinding.CellUserPurchaseBinding
import com.cyvotor.eventphotos.helpers.PurchaseDiffCallback
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserPurchase

class PurchaseAdapter(val context: Context?, val purchases: ArrayList<EventUserPurchase>,
                      val event: Event?): RecyclerView.Adapter<PurchaseAdapter.ViewHolder>() {
    class ViewHolder(private val binder: CellUserPurchaseBinding) : RecyclerView.ViewHolder(binder.root) {
        /**
         * executePendingBindings applies the new purchase right away instead of waiting for the
         * next frame, so the cell is filled before it is drawn.
         */
        fun setPurchase(purchase: EventUserPurchase) {
            binder.purchase = purchase
            binder.executePendingBindings()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            = PurchaseAdapter.ViewHolder(DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context),
        R.layout.cell_user_purchase, parent, false) as CellUserPurchaseBinding)

    override fun getItemCount(): Int {
        return purchases.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val purchase = purchases[position]
        holder.setPurchase(purchase)

        // The listener captures this row's purchase and is replaced on each rebind. Navigation
        // happens only when the purchase has a redeemed event id and the adapter was built without
        // an event. The event is then fetched by id, and the detail screen opens only if the fetch
        // returns one.
        holder.itemView.setOnClickListener {
            val eventId = purchase.redeemedEventId

            if ((eventId != null) && (event == null)) {
                EventManager.instance.getEventById(eventId, object : CompletionListenerTwoResponse<Boolean, Event?> {
                    // This event parameter shadows the adapter's event property.
                    override fun onResponse(responseOne: Boolean?, event: Event?) {
                        if (event != null) {
                            context?.startActivity(EventDetailViewActivity.getIntent(context, event))
                        }
                    }

                    override fun onFailure(errorMessage: String?) {
                    }
                })
            }
        }
    }

    fun updatePurchases(newPurchases: List<EventUserPurchase>) {
        // The diff runs before the list is cleared because PurchaseDiffCallback gets this same
        // ArrayList as its old list. Dispatching after the copy makes getItemCount report the new
        // size when RecyclerView applies the changes.
        val result = DiffUtil.calculateDiff(PurchaseDiffCallback(purchases, newPurchases))
        purchases.clear()
        purchases.addAll(newPurchases)
        result.dispatchUpdatesTo(this)
    }
}
