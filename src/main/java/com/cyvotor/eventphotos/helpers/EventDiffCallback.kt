/*
 * Lets DiffUtil compare two event lists, treating events as the same item only when eventId,
 * state, title and primaryPhotoId all match.
 */
package com.cyvotor.eventphotos.helpers

import androidx.recyclerview.widget.DiffUtil
import com.cyvotor.eventphotos.models.Event

class EventDiffCallback(private val oldList: List<Event>,
                        private val newList: List<Event>) : DiffUtil.Callback() {

    /**
     * Because state, title and primary photo are part of identity, editing any of them makes
     * DiffUtil report a removal plus an insertion instead of a change in place.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].eventId == newList[newItemPosition].eventId &&
               oldList[oldItemPosition].state == newList[newItemPosition].state &&
               oldList[oldItemPosition].title == newList[newItemPosition].title &&
               oldList[oldItemPosition].primaryPhotoId == newList[newItemPosition].primaryPhotoId
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Repeats the identity test, so any pair already judged the same item always has equal
     * contents and is never reported as changed.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].eventId == newList[newItemPosition].eventId &&
               oldList[oldItemPosition].state == newList[newItemPosition].state &&
               oldList[oldItemPosition].title == newList[newItemPosition].title &&
               oldList[oldItemPosition].primaryPhotoId == newList[newItemPosition].primaryPhotoId
    }

}
