/*
 * Lists comments in data-bound cells. Each bind shows the comment at once and asks AccountManager
 * for its author, filling in the author only if the holder still shows that comment when the
 * answer arrives. The adapter reads commentList directly, so whoever changes that list must notify
 * the adapter.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.databinding.CellCommentBinding
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserComment

class CommentAdapter(val context: Context?, val commentList: ArrayList<EventUserComment>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    class ViewHolder(var binder: CellCommentBinding) : RecyclerView.ViewHolder(binder.root) {
        /**
         * Sets the comment without flushing; the following bindUser call runs
         * executePendingBindings, which applies both values.
         */
        fun bindComment(comment: EventUserComment) {
            binder.comment = comment
        }

        fun bindUser(user: EventUser?) {
            binder.user = user
            binder.executePendingBindings()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.getContext()),
            R.layout.cell_comment,
            parent,
            false
        )
        // The cast holds because cell_comment is the layout that CellCommentBinding is generated
        // from.
        return ViewHolder(binding as CellCommentBinding)
    }

    override fun getItemCount(): Int {
        return this.commentList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comment = this.commentList.get(position)
        holder.bindComment(comment)
        // A recycled holder drops the previous comment's author, so a failed lookup shows none.
        holder.bindUser(null)
        AccountManager.getInstance().getUserByID(comment.createdBy, object : CompletionListenerTwoResponse<Boolean, EventUser?> {
            // Failures are ignored, so the holder shows no author.
            override fun onFailure(errorMessage: String?) {
            }

            // Pending bindings are flushed again once the user arrives. An answer that arrives
            // once the holder shows another comment is dropped.
            override fun onResponse(responseOne: Boolean?, responseTwo: EventUser?) {
                if (responseTwo != null && holder.binder.comment === comment) {
                    holder.bindUser(responseTwo)
                }
            }
        })
    }
}
