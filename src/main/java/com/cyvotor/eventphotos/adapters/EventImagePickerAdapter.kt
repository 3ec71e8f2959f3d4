/*
 * Shows assets as data-bound picker cells and passes a tapped asset to the optional callback. The
 * adapter reads assetList directly, so callers that change that list must notify it.
 */
package com.cyvotor.eventphotos.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.databinding.CellEventPickerBinding
import com.cyvotor.eventphotos.models.EventAsset

class EventImagePickerAdapter constructor(
    private val assetList: ArrayList<EventAsset>,
    val callback: ((EventAsset) -> Unit)?) : RecyclerView.Adapter<EventImagePickerAdapter.ViewHolder>() {

    class ViewHolder(val binder: CellEventPickerBinding) : RecyclerView.ViewHolder(binder.root) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.getContext()),
            R.layout.cell_event_picker,
            parent,
            false
        )
        return ViewHolder(binding as CellEventPickerBinding)
    }

    override fun getItemCount(): Int {
        return this.assetList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val asset = this.assetList[position]
        holder.binder.asset = asset
        holder.binder.executePendingBindings()
        // The listener is replaced on each bind and captures that position's asset; when callback
        // is null, taps do nothing.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback?.invoke(asset)
            }
        })
    }
}
