/*
 * Tells DiffUtil how an old and a new list of event assets differ, matching items by assetId
 * alone.
 */
package com.cyvotor.eventphotos.helpers

import androidx.recyclerview.widget.DiffUtil
import com.cyvotor.eventphotos.models.EventAsset

class AssetDiffCallback(private val oldList: List<EventAsset>,
                        private val newList: List<EventAsset>) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].assetId == newList[newItemPosition].assetId
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Uses the same assetId test as areItemsTheSame, so an asset whose other fields change but
     * keeps its id is reported unchanged and its row is not rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].assetId == newList[newItemPosition].assetId
    }

}
