/*
 * DiffUtil callback that compares two snapshots of purchases so that a RecyclerView adapter can
 * dispatch minimal updates. Items match on purchaseId, and contents match on receipt.
 */
package com.cyvotor.eventphotos.helpers

import androidx.recyclerview.widget.DiffUtil
import com.cyvotor.eventphotos.models.EventUserPurchase

class PurchaseDiffCallback(val oldList: List<EventUserPurchase>, val newList: List<EventUserPurchase>) : DiffUtil.Callback() {
    /**
     * When either purchaseId is null the items count as different, so DiffUtil treats them as a
     * removal plus an insertion, never a move or change.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val oldPurchaseId = oldList[oldItemPosition].purchaseId
        oldPurchaseId?.let {
            val newPurchaseId = newList[newItemPosition].purchaseId
            newPurchaseId?.let {
                return oldPurchaseId == newPurchaseId
            }
        }

        return false
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * DiffUtil calls this only for pairs that areItemsTheSame matched; receipts are compared with
     * equals.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].receipt == newList[newItemPosition].receipt
    }
}
