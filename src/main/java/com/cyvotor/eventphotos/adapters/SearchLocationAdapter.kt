/*
 * Lists address search results, showing each address's feature name as the title and a formatted
 * address as the subtitle. A tap hands that row's Address to the callback. The addresses are
 * copied at construction, so later changes to the caller's list do not show here.
 */
package com.cyvotor.eventphotos.adapters

import android.location.Address
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoRegularTextView
import com.cyvotor.eventphotos.helpers.GeneralHelper

class SearchLocationAdapter(list:List<Address>, private var callback: SearchLocationAdapterResponse?):
        RecyclerView.Adapter<SearchLocationAdapter.ViewHolder>() {

    interface SearchLocationAdapterResponse{
        fun onAddressClicked(address:Address)
    }

    /**
     * Private copy filled once in init; no member changes it afterwards.
     */
    private val address = ArrayList<Address>()

    init {
        address.clear()
        address.addAll(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_search_address, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val addr = address[position]
        holder.itemView?.findViewById<LatoRegularTextView>(R.id.titleTextView)?.text = addr.featureName
        holder.itemView?.findViewById<LatoRegularTextView>(R.id.subtitleTextView)?.text = GeneralHelper.getFormattedAddress(addr)

        // With a null callback, taps do nothing.
        holder.itemView?.setOnClickListener {
            callback?.onAddressClicked(addr)
        }
    }

    override fun getItemCount(): Int {
        return address.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
