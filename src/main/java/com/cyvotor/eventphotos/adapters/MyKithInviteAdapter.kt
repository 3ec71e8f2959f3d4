/*
 * Lists events and then individual users under two headers, each row with an invite switch, and
 * records the choices in selectedEvents and invites. updateEvents and updateUsers replace the
 * sorted source lists and call recomposeData, which rebuilds the flat row list of maps pointing
 * into them. Turning an event on adds it to selectedEvents and raises a count for each of its
 * members. Turning a user on stores that user with count 0. Members of currentEvent are shown
 * checked and locked.
 */
package com.cyvotor.eventphotos.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.databinding.CellMykithInviteBinding
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser

class MyKithInviteAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Sorted copies of the last non-empty input; rows refer to them by position, so they must only
     * change through recomposeData.
     */
    private var eventList: ArrayList<Event> = arrayListOf()
    private var userList: ArrayList<EventUser> = arrayListOf()

    /**
     * One map per row: header rows hold only the type key, and item rows hold a type plus an index
     * into eventList or userList.
     */
    private var combinedData: ArrayList<Map<String, Any>> = arrayListOf()

    var selectedEvents = hashSetOf<Event>()
    // user id -> number of selected events that include the user (0 for an individual invite,
    // which event toggles leave as it is)
    var invites = hashMapOf<String, Int>()

    /**
     * The same two header maps are added by reference on every rebuild; init gives each its type.
     */
    private val userHeader = hashMapOf<String, String>()
    private val eventHeader = hashMapOf<String, String>()

    private val type = "type"
    private val index = "index"
    private val userHeaderType = "userHeaderType"
    private val eventHeaderType = "eventHeaderType"
    /**
     * View type for both headers; item rows fall back to the default view type from super.
     */
    private val headerType = 13
    private val eventType = "eventType"
    private val userType = "userType"

    var onClickListener: ((Event?) -> Unit)? = null
    /**
     * Users who are already members of this event are forced on and disabled; the adapter does not
     * add them to invites.
     */
    var currentEvent:Event?=null
    init {
        userHeader[type] = userHeaderType
        eventHeader[type] = eventHeaderType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == headerType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_mykith_invite_header, parent, false)
            return HeaderViewHolder(view)
        }

        // Event rows and user rows share this data-bound cell.
        val binder = DataBindingUtil.inflate<CellMykithInviteBinding>(LayoutInflater.from(parent.context),
            R.layout.cell_mykith_invite,
            parent,
            false)
        return ViewHolder(binder)
    }

    override fun getItemViewType(position: Int): Int {
        val itemData = combinedData[position]
        if (itemData.containsKey(type)) {
            if ((itemData[type] == userHeaderType) || (itemData[type] == eventHeaderType)) {
                return headerType
            }
        }
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemData = combinedData[position]
        if (holder is HeaderViewHolder) {
            if (itemData[type] == userHeaderType) {
                holder.titleTextView.text = holder.titleTextView.context.getString(R.string.invite_individual)
            } else {
                holder.titleTextView.text = holder.titleTextView.context.getString(R.string.invite_groups_stream)
            }
        } else if (holder is ViewHolder) {
            // The binding gets the live collections, not copies.
            holder.binder.invites = invites
            holder.binder.events = selectedEvents
            // Clears the previous listener before isChecked is set, so a recycled holder's old
            // listener cannot fire and edit invites for a different row.
            holder.binder.switchInvite.setOnCheckedChangeListener(null)
            val itemIndex = itemData[index] as? Int
            if (itemData[type] == userType) {
                if (itemIndex != null) {

                    val user = userList[itemIndex]
                    holder.bindEventUser(user)

                    holder.binder.titleTextView.text = user.fullName
                    holder.binder.avatarImageView.visibility = View.VISIBLE

                    // Any entry counts as checked, including an individual invite stored as 0.
                    holder.binder.switchInvite.isChecked = invites.containsKey(user.userId)
                    holder.binder.switchInvite.isEnabled = true

                    // The listener is attached after this, so locking the switch on does not write
                    // to invites.
                    if (currentEvent!=null && currentEvent!!.members.containsKey(user.userId)){
                        holder.binder.switchInvite.isChecked = true
                        holder.binder.switchInvite.isEnabled = false
                    }

                    // Turning a user on overwrites any count with 0. Turning it off removes the
                    // user's entry whatever its count.
                    holder.binder.switchInvite.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            invites[user.userId] = 0
                        } else {
                            if (invites.containsKey(user.userId)) {
                                invites.remove(user.userId)
                            }
                        }
                    }
                }
            } else if (itemData[type] == eventType) {
                if (itemIndex != null) {

                    val event = eventList[itemIndex]
                    holder.bindEvent(event)

                    holder.binder.avatarImageView.visibility = View.GONE

                    // Counts members other than the signed-in user, e.g. members {me, a, b} give "
                    // (2)", and only {me} gives no suffix. This needs currentUser to be non-null.
                    var memberCount = 0
                    for (key in event.members.keys) {
                        if (key != AccountManager.getInstance().currentUser!!.userId) {
                            ++memberCount
                        }
                    }
                    val membersDisplay = if (memberCount != 0) " ($memberCount)" else ""
                    holder.binder.titleTextView.text = "${event.title}$membersDisplay"
                    holder.binder.switchInvite.isChecked = selectedEvents.contains(event)
                    // A recycled holder may come from a locked member row.
                    holder.binder.switchInvite.isEnabled = true
                    holder.binder.switchInvite.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            selectedEvents.add(event)
                            // The loop does not skip the signed-in user, so that user's id can
                            // also get a count.
                            for (key in event.members.keys) {
                                if (invites.containsKey(key)) {
                                       // A user's count is the number of checked events they
                                       // belong to, e.g. a member of two checked events reads 2,
                                       // and unchecking one leaves 1. An individual invite stays
                                       // at 0, so unchecking the event keeps it.
                                       if (invites[key]!! > 0) invites[key] = invites[key]!! + 1
                                } else {
                                    invites[key] = 1
                                }
                            }


                        } else {
                            selectedEvents.remove(event)
                            for (key in event.members.keys) {
                                // Entries at 0 are individual invites and are left alone. Others
                                // drop by one and are removed when they reach 0.
                                if (invites.containsKey(key) && invites[key]!! > 0) {
                                    invites[key] = invites[key]!! - 1
                                    if (invites[key]!! <= 0) {
                                        invites.remove(key)
                                    }
                                }
                            }
                        }
                        holder.binder.executePendingBindings()
                        // Rebinds every row so user switches show the new counts.
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = combinedData.size

    /**
     * Null or empty input is ignored, so the previous events stay listed.
     */
    fun updateEvents(events: ArrayList<Event>?) {
        if (events != null && !events.isEmpty()) {
            eventList.clear()
            eventList.addAll(events)

            if (eventList.size > 1) {
                // Titles are sorted case-sensitively. Names are lowercased before sorting, so
                // their order ignores case.
                eventList.sortBy { it.title }
            }

            recomposeData()
        }
    }

    fun updateUsers(users: ArrayList<EventUser>?) {
        if (users != null && !users.isEmpty()) {
            userList.clear()
            userList.addAll(users)

            if (userList.size > 1) {
                userList.sortBy { it.fullName.toLowerCase() }
            }

            recomposeData()
        }
    }

    /**
     * Row order is the event header, then events, then the user header, then users, and a header
     * appears only when its list is non-empty. For example, 2 events and 3 users give 7 rows:
     * events at positions 1–2 with indexes 0–1, and users at 4–6 with indexes 0–2.
     */
    private fun recomposeData() {
        combinedData.clear()
        if (!eventList.isEmpty()) {
            combinedData.add(eventHeader)
            var index = 0
            for (event in eventList) {
                val map = hashMapOf<String, Any>()
                // The loop counter shadows the field, so this.index is the map key and index is
                // the value.
                map[this.index] = index
                map[type] = eventType
                combinedData.add(map)
                ++index
            }
        }
        if (!userList.isEmpty()) {
            combinedData.add(userHeader)
            var index = 0
            for (user in userList) {
                val map = hashMapOf<String, Any>()
                map[this.index] = index
                map[type] = userType
                combinedData.add(map)
                ++index
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Binds one cell to either an Event or an EventUser.
     */
    class ViewHolder(val binder: CellMykithInviteBinding) : RecyclerView.ViewHolder(binder.root) {

        fun bindEvent(event: Event?) {
            if (event != null) {
                binder.event = event
                // Applies the binding at once so a recycled cell does not show the previous row's
                // data for a frame.
                binder.executePendingBindings()
            }
        }

        fun bindEventUser(user: EventUser?) {
            if (user != null) {
                binder.user = user
                binder.executePendingBindings()
            }
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Header text is set in onBindViewHolder from the header map's type.
         */
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
    }
}
