/*
 * Lets the user pick people they already share events with and invite them as members to the event
 * passed in the intent. loadData asks EventManager for the user's events and gives the adapter
 * those with another member whose flag is true. It then looks up each distinct such member by ID
 * and pushes the growing user list to the adapter. On the invite button, the keys of the adapter's
 * invites map, minus the current user, go to inviteUserWithIds with the Member role, and the
 * screen closes only when that call succeeds.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.MyKithInviteAdapter
import com.cyvotor.eventphotos.extensions.LatoButton
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser

class MyKithInviteDetailActivity : BaseActivity() {

    /**
     * Gets the event in onCreate before data loads, and its invites map supplies the IDs sent on
     * invite.
     */
    val adapter = MyKithInviteAdapter()
    /**
     * Cleared on each invite tap, so a second tap after a failure does not send IDs twice.
     */
    var userIDs: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_kith_invite_detail)
        setupToolbar()
        title = null

        // Null when the extra is missing or is not an Event, and that null is passed on to the
        // adapter and the invite call as is.
        event = intent.getSerializableExtra("EVENT") as? Event
        adapter.currentEvent = event

        findViewById<ImageButton>(R.id.cancel_button).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        loadData()
        findViewById<LatoButton>(R.id.inviteButton).setOnClickListener {
            showLoading()
            userIDs.clear()

            // A set drops duplicate keys: invites keys {me, A, B} give {A, B}. With no signed-in
            // user nothing is added and an empty list is sent.
            val selectedIds = HashSet<String>()
            for (userID in adapter.invites.keys) {
                val currentUser = AccountManager.getInstance().currentUser
                if (currentUser != null && userID != currentUser.userId) {
                    selectedIds.add(userID)
                }
            }

            userIDs.addAll(selectedIds)
            EventManager.getInstance().inviteUserWithIds(this@MyKithInviteDetailActivity, event, userIDs , Enums.EventUserRole.Member, object : CompletionListenerTwoResponse<Any?, Any?> {
                override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                    hideProgress()
                    finish()
                }
                // The screen stays open on failure so the user can tap invite again.
                override fun onFailure(errorMessage: String?) {
                    hideProgress()
                }
            })

        }
    }

    private fun loadData() {
        val memberFilter = ArrayList<String>()
        val myKithMembers = ArrayList<EventUser>()
        EventManager.getInstance().getUserEvents(this, true, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
            override fun onResponse(success: Boolean?, userEvents: List<Event>?) {
                userEvents?.let {

                    var showKithEmpty = true

                    // First pass: only events with more than one member entry can hold someone
                    // besides the current user.
                    val multiMemberEvents = ArrayList<Event>()
                        for (event in userEvents) {
                            if (event.members.size > 1) {
                                multiMemberEvents.add(event)
                            }
                        }
                        // The event is added once, as soon as another member with a true flag is seen
                        val filteredEvents= ArrayList<Event>()
                        for (event in multiMemberEvents){
                            var hasOtherMember = false
                            for (member in event.members){
                                // Throws if no user is signed in when the reply arrives. For
                                // members {me:true, A:false, B:true}, A is passed over for its
                                // false flag and B qualifies the event.
                                if (member.key != AccountManager.getInstance().currentUser!!.userId){
                                    if (member.value){
                                        hasOtherMember = true
                                    }
                                }
                                if (hasOtherMember){
                                    filteredEvents.add(event)
                                    showKithEmpty = false
                                    break
                                }
                            }
                        }

                    adapter.updateEvents(filteredEvents)

                    // Second pass walks the events again to build the people list; memberFilter
                    // records each key before its request is sent, so a person in several events
                    // is fetched once.
                    for (event in userEvents) {
                        if (event.members.size > 1) {
                            for (member in event.members) {
                                val currentUser = AccountManager.getInstance().currentUser!!
                                if (member.key != currentUser.userId && (memberFilter.isEmpty() || !memberFilter.contains(member.key))) {
                                    val isMember = member.value
                                    if (isMember) {
                                        memberFilter.add(member.key)

                                        // Lookups answer asynchronously, so users reach the
                                        // adapter one at a time in reply order, and the whole list
                                        // is pushed again each time.
                                        AccountManager.getInstance().getUserByID(member.key, object : CompletionListenerTwoResponse<Boolean, EventUser?> {
                                            override fun onResponse(success: Boolean?, eventUser: EventUser?) {
                                                if (success != null && success && eventUser != null) {
                                                    // Users with an empty full name are left out.
                                                    if (eventUser.fullName != "") {
                                                        if (!myKithMembers.contains(eventUser)) {
                                                            myKithMembers.add(eventUser)
                                                            adapter.updateUsers(myKithMembers)
                                                            showKithEmpty = false
                                                        }
                                                    }
                                                }
                                            }
                                            override fun onFailure(errorMessage: String) {
                                            }
                                        })

                                    }
                                }
                            }
                        }
                    }
                    // The empty text shows only if showKithEmpty is still true here, which the
                    // event filter clears as soon as one event qualifies.
                    if (showKithEmpty) {
                        findViewById<TextView>(R.id.emptyTextView).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.emptyTextView).visibility = View.GONE
                    }
                }
            }
            override fun onFailure(errorMessage: String?) {
            }
        })

    }

    companion object {
        /**
         * Builds the intent that onCreate reads, with the event as a Serializable extra under the
         * EVENT key.
         */
        fun getIntent(context: Context, event: Event?): Intent {
            val intent = Intent(context, MyKithInviteDetailActivity::class.java)
            intent.putExtra("EVENT", event)
            return intent
        }
    }

}
