/*
 * Looks up the views of one gallery cell once, when the holder is created, so that an adapter can
 * rebind the cell cheaply.
 */
package com.cyvotor.eventphotos.holders

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.R

class GalleryHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    /**
     * The declared non-null types make Kotlin check each lookup, so a missing id throws at
     * construction rather than at first use.
     */
    val eventImageView: ImageView = itemView.findViewById<ImageView>(R.id.eventImageView)
    /**
     * Exposed as View, so callers reach only View members such as visibility.
     */
    val needsApprovalView: View = itemView.findViewById<FrameLayout>(R.id.needsApprovalView)
    val playImageView: ImageView = itemView.findViewById<ImageView>(R.id.playImageView)
    val likeButton: Button = itemView.findViewById<Button>(R.id.likeButton)
    val commentButton: Button = itemView.findViewById<Button>(R.id.commentButton)
    val likeImageView: ImageView = itemView.findViewById<ImageView>(R.id.likeImageView)
    val likeCommentContainer: View = itemView.findViewById<ConstraintLayout>(R.id.likeCommentContainer)

}
