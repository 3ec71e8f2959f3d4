/*
 * Seeds user profiles in Firestore, builds a RecyclerView with CommentAdapter in a bare activity,
 * and reads the first row after idling the main looper. The row is then bound to other comments by
 * replacing the adapter's first item, notifying the adapter and laying the list out again, and the
 * sender shown after each round of lookups is checked.
 */
package com.cyvotor.eventphotos.adapters

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.layOutAgain
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserComment
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A comment row as the image page lists comments: CommentAdapter in a RecyclerView binds the
 * comment at once and its sender when the profile has been read, through the data-binding runtime.
 */
@RunWith(RobolectricTestRunner::class)
class CommentAdapterTest {
    private val firestore = FirebaseFirestore.getInstance()

    @Test
    fun aCommentRowShowsTheTextTheSenderAndWhenItWasWritten() {
        // Clearing the local persistence keeps profiles written by earlier tests from answering
        // these lookups.
        firestore.clearPersistence()
        val sender = EventUser()
        sender.username = "Sam"
        firestore.collection("users").document("sam-1").set(sender.map)
        val comment = EventUserComment()
        comment.commentId = "c1"
        comment.createdBy = "sam-1"
        comment.comment = "What a view!"
        // Five minutes before now, so the relative date reads "5 minutes ago".
        comment.createdAt = System.currentTimeMillis() - 5 * 60 * 1000L

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = CommentAdapter(activity, arrayListOf(comment))
        activity.setContentView(list)
        // Idling lets the profile lookup answer and fill in the sender.
        shadowOf(Looper.getMainLooper()).idle()

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("What a view!", row.findViewById<TextView>(R.id.commentTextView)!!.text.toString())
        assertEquals("Sam", row.findViewById<TextView>(R.id.senderTextView)!!.text.toString())
        val date = row.findViewById<TextView>(R.id.dateTextView)!!.text.toString()
        assertEquals(DateTimeHelper.getCommentTime(comment.createdAt), date)
        // The exact wording is checked as well, not only agreement with DateTimeHelper.
        assertEquals("5 minutes ago", date)

        // The row then shows other comments, and only each one's own sender: none where the
        // profile cannot be read, and Sam's even when the row's earlier lookup answers late.
        val lee = EventUser()
        lee.username = "Lee"
        firestore.collection("users").document("lee-1").set(lee.map)
        // The adapter's own list, changed in place so the rebinding below sees the new comment.
        val comments = (list.adapter as CommentAdapter).commentList
        fun show(createdBy: String) {
            // Any sender other than sam-1 gets a new comment with only createdBy and the text set.
            comments[0] = if (createdBy == "sam-1") comment else EventUserComment().also { it.createdBy = createdBy; it.comment = "Hi" }
            list.adapter!!.notifyDataSetChanged()
            // Laying out again rebinds the row straight away, before any lookup has answered.
            list.layOutAgain()
        }
        fun sender() = list.getChildAt(0).findViewById<TextView>(R.id.senderTextView)!!.text.toString()
        show("gone-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", sender())
        // There is no idle between these two binds, so Lee's lookup is still open when the row is
        // bound to Sam's comment.
        show("lee-1")
        show("sam-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sam", sender())
    }
}
