/*
 * Lists event members, optionally preceded by one header row whose text switches to an empty
 * message when there are no members. updateData replaces the member list, sorts it by lower-cased
 * full name and triggers a full refresh. When the header is shown, getItemCount adds one and
 * binding subtracts one, so those two methods and getItemViewType must stay in step. Each member
 * row shows a placeholder and then loads the avatar with Glide. Rows for the event owner are
 * highlighted, and a tap either calls onClickCallback or opens member detail.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.BaseActivity
import com.cyvotor.eventphotos.activities.MemberDetailActivity
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import de.hdodenhof.circleimageview.CircleImageView

class MemberAdapter(private val context: Context?, private val showHeader: Boolean, private val event: Event?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private var headerTextView: TextView? = null
    /**
     * View type returned for the header row; it only has to differ from the default type that
     * super returns for member rows.
     */
    private val HeaderType = 5423

    private val members = ArrayList<EventUser>()
    var onClickCallback : ((Event?, EventUser) -> Unit)? = null
    /**
     * Header text shown when members exist; a new value appears only the next time the header row
     * is bound.
     */
    var headerMessage = context?.getString(R.string.my_kith_description)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == HeaderType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_member_header, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_member, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {

        if (showHeader && position == 0) {
            return HeaderType
        }

        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is HeaderViewHolder) {
            headerTextView = holder.titleTextView
            if (members.isEmpty()) {
                holder.titleTextView.text = context?.getString(R.string.empty_mykith_message)
            } else {
                holder.titleTextView.text = headerMessage
            }
            return
        }

        val viewHolder = holder as? ViewHolder ?: return

        // With the header shown, adapter position 1 is members[0], e.g. position 3 binds
        // members[2].
        val index = if (showHeader) position - 1 else position
        val member = members[index]

        // Reset to the placeholder first so a recycled row never keeps the previous member's
        // avatar, both while Glide loads and when this member has no URL.
        viewHolder.avatarImageView?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.profile_image_placeholder) })

        if (member.avatarURL != null && context != null) {
            Glide.with(context).load(member.avatarURL).into(viewHolder.avatarImageView!!)
        }

        var username = member.fullName
        // A null or empty full name is shown as "Unknown".
        if (username == null || username.isEmpty()) {
            username = "Unknown"
        }

        viewHolder.titleTextView.text = username
        viewHolder.locationTextView?.text = ""

        if (context != null) {
            // The background is reset on every bind before the owner check, since a recycled row
            // may still carry the green owner color.
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.cellBackgroundColor))

            if (event != null && member?.userId == event.ownerId) {
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.greenColor))
            }
        }

        // A set onClickCallback replaces the default action, which opens member detail with
        // request code NAVIGATION. The default requires context to be a BaseActivity.
        viewHolder.itemView.setOnClickListener {

            if (onClickCallback != null) {
                onClickCallback?.invoke(event, member)
            } else {

                (context as BaseActivity).startActivityForResult(MemberDetailActivity.newIntent(this.context, event, member), BaseActivity.NAVIGATION)
            }
        }
    }

    override fun getItemCount(): Int {
        val additional = if (showHeader) 1 else 0
        return members.size + additional
    }

    /**
     * An empty list only clears the members, which leaves just the header row when showHeader is
     * set.
     */
    fun updateData(newdata : ArrayList<EventUser>) {

        if (!newdata.isEmpty()) {

            members.clear()
            members.addAll(newdata)

            if (members.size > 1)
                // Sorts ascending by lower-cased name; members whose fullName is null get a null
                // key and sort first.
                members.sortBy {it.fullName?.toLowerCase() }

            notifyDataSetChanged()

        } else {
            members.clear()
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarImageView: CircleImageView? = itemView.findViewById(R.id.avatarImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val locationTextView: TextView? = itemView.findViewById(R.id.locationTextView)
    }
}
