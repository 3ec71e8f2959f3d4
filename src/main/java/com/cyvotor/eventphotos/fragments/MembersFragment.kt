/*
 * Shows the members of an event in a list. The event and the user's settings travel as serialized
 * arguments from newInstance and are read back in onViewCreated, where the adapter is built. Each
 * time the event is loaded or changed (view creation, the refetch on resume, or the activity's
 * onEventUpdated callback), the member ids flagged true are looked up one by one. The adapter is
 * refilled as each user arrives.
 */
package com.cyvotor.eventphotos.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.adapters.MemberAdapter
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings

import org.greenrobot.eventbus.Subscribe

class MembersFragment : BaseFragment(), EventDetailViewActivity.EventDetailCallback {
    private var adapter: MemberAdapter? = null

    companion object {
        /**
         * Both values are stored under the keys EVENT and SETTINGS, which onViewCreated reads
         * back; settings may be null.
         */
        fun newInstance(param1: Event, param2: EventUserSettings?): MembersFragment {
            val fragment = MembersFragment()
            val args = Bundle()
            args.putSerializable("EVENT", param1)
            args.putSerializable("SETTINGS", param2)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Refetches the event by id on every resume. Only when an event comes back does it replace the
     * stored event and rebuild the list; errors are ignored.
     */
    override fun onResume() {
        super.onResume()
        if (event != null) {
            EventManager.instance.getEventById(
                event!!.eventId,
                object : CompletionListenerTwoResponse<Boolean, Event?> {
                    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
                        if (responseTwo != null) {
                            event = responseTwo
                            populateUsersFromEvent()
                        }
                    }

                    override fun onFailure(errorMessage: String?) {

                    }
                })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The event and settings fields are inherited. The adapter must be created after event is
        // read because it receives it.
        event = arguments?.get("EVENT") as Event?
        settings = arguments?.get("SETTINGS") as EventUserSettings?
        adapter = MemberAdapter(
            context,
            false, event
        )
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        populateUsersFromEvent()
    }

    private fun populateUsersFromEvent() {
        if (event != null) {
            // A fresh list per call, shared by all lookup callbacks of that call, each adding to
            // it as its user arrives.
            val members = ArrayList<EventUser>()
            for ((key, value) in event!!.members) {
                // Only members whose flag is true are fetched; false entries are skipped.
                if (value) {
                    AccountManager.instance.getUserByID(
                        key,
                        object : CompletionListenerTwoResponse<Boolean, EventUser?> {
                            override fun onResponse(
                                success: Boolean?,
                                userByID: EventUser?
                            ) {
                                if (success != null && success && userByID != null) {
                                    members.add(userByID)
                                    // The adapter is updated through runOnUiThread. When the
                                    // fragment has no activity, the update is skipped but the user
                                    // stays in the list.
                                    activity?.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            // Each arrival hands over the whole list so far: with
                                            // three true members the adapter sees one, two, then
                                            // three users, in the order the responses come back.
                                            adapter?.updateData(members)
                                        }
                                    })
                                }
                            }

                            override fun onFailure(errorMessage: String) {

                            }
                        })
                }
            }
        }
    }

    @Subscribe
    fun onEvent(event: UIEvents) {
        // UI_REFRESH is matched but nothing is done for it.
        when (event.getEvent()) {
            UIEvents.Event.UI_REFRESH -> {
            }
        }
    }

    override fun onEventUpdated(event: Event) {
        this.event = event
        populateUsersFromEvent()
    }

    override fun onAssetAdded(asset: EventAsset) {}
    override fun onJobProccessed(isSuccess: Boolean) {}
}
