/*
 * Shows the user's events in a list that can be searched, sorted and filtered, and keeps it
 * current through a Firestore snapshot listener. bindView attaches the listener. Each snapshot
 * refills pendingList and the shared EventManager.myEvents, then updateListWithFilters sorts the
 * events, copies them into eventList, filters them by owner and passes the result to the
 * EventAdapter. Sort and filter choices come from a popup menu that is built on first use; they
 * are saved through SettingsHelper and read back in onCreate. Swiping a row right makes that event
 * the user's default after expiry, lock and role checks, and the snapshot handler resets the
 * default when that event disappears or becomes locked.
 */
package com.cyvotor.eventphotos.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.MainActivity
import com.cyvotor.eventphotos.adapters.EventAdapter
import com.cyvotor.eventphotos.events.DataEvents
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.helpers.SwipeController
import com.cyvotor.eventphotos.helpers.SwipeControllerActions
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

class EventListFragment : BaseFragment() {

    /**
     * Filter codes saved under FILTER_OPTION_EVENT: 0 shows every event, and FILTER_CREATEBYME (1)
     * keeps only events whose isOwner is true.
     */
    private var FILTER_ALL = 0
    var adapter: EventAdapter? = null
    /**
     * Holds FILTER_ALL or FILTER_CREATEBYME. onCreate leaves it at 0 when the saved code is
     * neither.
     */
    private var currentFilterOption = 0
    /**
     * Registration of the live snapshot listener. bindView replaces it and onPause removes it, so
     * no snapshot updates arrive while the fragment is paused.
     */
    private var queryListener: ListenerRegistration? = null
    /**
     * Set by a sort choice in the popup or by an empty list. It makes updateListWithFilters sort
     * eventList a second time, and is then cleared.
     */
    private var sortChanged = false
    /**
     * Built on the first tap of the sort action and reused afterwards, so its checked states carry
     * over between openings.
     */
    private var sortPopupMenu: PopupMenu? = null
    /**
     * Passed to mainEventQuery and to the adapter. selectType sets it to All before either of them
     * uses it.
     */
    private var selectedTab = Enums.EventType.Group
    /**
     * Holds what the adapter shows after sorting, filtering or searching; swipe positions index
     * into it. updateListWithFilters may replace it with a new list object when filtering by
     * owner.
     */
    var eventList = ArrayList<Event>()
    /**
     * Holds the events from the latest snapshot. They are sorted in place and then copied into
     * eventList.
     */
    var pendingList = ArrayList<Event>()
    private var currentSortOption = Enums.SortOption.NewToOld

    /**
     * Linear layout manager that catches IndexOutOfBoundsException during layout, so a layout pass
     * that meets a stale item count ends quietly instead of throwing.
     */
    class WrapContentLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (ex:IndexOutOfBoundsException){
                // RecyclerView inconsistency during layout is ignored
            }
        }
    }

    /**
     * Keys under which SettingsHelper saves the chosen sort code and filter code.
     */
    private val SORT_OPTION = "sortOptions"
    private val FILTER_OPTION_EVENT = "eventFilterOption"
    private val FILTER_CREATEBYME = 1

    companion object {
        @JvmStatic
        fun newInstance(tab: Enums.EventType): EventListFragment {
            val args = Bundle()
            args.putSerializable("TAB", tab)
            val fragment = EventListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Maps the saved sort code back to its enum value. An unknown code keeps the NewToOld
        // default, and the filter code below is handled the same way.
        val sortOption = SettingsHelper.getInt(requireContext(), SORT_OPTION, Enums.SortOption.NewToOld.value)
        if (sortOption == Enums.SortOption.NewToOld.value) {
            currentSortOption = Enums.SortOption.NewToOld
        } else if (sortOption == Enums.SortOption.OldToNew.value) {
            currentSortOption = Enums.SortOption.OldToNew
        } else if (sortOption == Enums.SortOption.Alphabetical.value) {
            currentSortOption = Enums.SortOption.Alphabetical
        }
        val filterOption = SettingsHelper.getInt(requireContext(), FILTER_OPTION_EVENT, FILTER_ALL)
        if (filterOption == FILTER_ALL) {
            currentFilterOption = FILTER_ALL
        } else if (filterOption == FILTER_CREATEBYME) {
            currentFilterOption = FILTER_CREATEBYME
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the snapshot listener each time the fragment comes back to the foreground,
        // pairing with the removal in onPause.
        bindView()
    }

    override fun onPause() {
        super.onPause()
        queryListener?.remove()

        // Collapses the search field and removes its focus before the fragment leaves the screen.
        requireView().findViewById<SearchView>(R.id.searchView)?.setIconified(true)
        requireView().findViewById<SearchView>(R.id.searchView)?.clearFocus()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.title = ""

        // Uses the layout manager above that tolerates layout errors. setHasFixedSize tells
        // RecyclerView that changes to its items do not change its own size.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = WrapContentLinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change of text rebuilds eventList from the full myEvents set kept by the
                // snapshot handler, keeping the events whose containsSearchQuery matches. The
                // result keeps the snapshot order of myEvents and does not go through
                // updateListWithFilters.
                eventList.clear()
                for (event in EventManager.instance.myEvents){
                    if (event.containsSearchQuery(newText)) {
                        eventList.add(event)
                    }
                }
                adapter?.updateList(eventList)
                return true
            }

            // Submitting does nothing more, because the list already follows every change of text.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })

        // Tints the search view's own magnifier icon white; SRC_ATOP keeps the icon's shape and
        // replaces only its colour.
        val searchIcon = requireView().findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_button)
        searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        if (arguments?.get("TAB") as Enums.EventType? != null) {
            selectedTab =arguments?.get("TAB") as Enums.EventType
        }

        selectType()

        // A right swipe makes the swiped event the user's default event.
        val swipeController = SwipeController(object : SwipeControllerActions() {
            override fun onRightClicked(position: Int) {
                // position indexes eventList, which holds the same list the adapter was last
                // given.
                val event = eventList[position]
                val currentUser = AccountManager.instance.currentUser
                // Expired and locked events are refused with a message before any settings lookup.
                if (event.hasExpired()) {
                    hideProgress()
                    showMessage(getString(R.string.event_expired))
                } else if (event.isLocked) {
                    hideProgress()
                    showMessage(getString(R.string.event_locked_out))
                } else {
                    // Looks up the user's settings for this event. When responseOne is true, a
                    // Viewer or Anonymous role refuses the change and any other role saves the
                    // default and tells MainActivity. When responseOne is not true, the default is
                    // still saved but MainActivity is not told.
                    EventManager.instance.getUserSettingsById(event, currentUser?.userId, object : CompletionListenerTwoResponse<Boolean?, EventUserSettings?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: EventUserSettings?) {
                            if (responseOne == true) {
                                if (responseTwo?.role == Enums.EventUserRole.Viewer.value) {
                                    hideProgress()
                                    showMessage(getString(com.cyvotor.eventphotos.R.string.viewer_default_album_limit))
                                    return
                                } else if (responseTwo?.role == Enums.EventUserRole.Anonymous.value) {
                                    hideProgress()
                                    showMessage(getString(com.cyvotor.eventphotos.R.string.account_required))
                                    return
                                } else {
                                    currentUser?.let {
                                        it.defaultEventId = event.eventId
                                        if (activity != null && activity is MainActivity) {
                                            (activity as MainActivity).setDefaultEvent(event)
                                        }
                                        // The adapter is refreshed only after the user record
                                        // saves successfully, so the rows redraw with the new
                                        // defaultEventId in place.
                                        AccountManager.instance.updateCurrentUser(it, object : CompletionListener {
                                            override fun onComplete(success: Boolean) {
                                                if (success) {
                                                    adapter?.notifyDataSetChanged()
                                                }
                                            }
                                        })
                                    }
                                }
                            } else {
                                currentUser?.let {
                                    it.defaultEventId = event.eventId
                                    AccountManager.instance.updateCurrentUser(it, object : CompletionListener {
                                        override fun onComplete(success: Boolean) {
                                            if (success) {
                                                adapter?.notifyDataSetChanged()
                                            }
                                        }
                                    })
                                }
                            }
                            // Reached by every branch except the early returns, which hide the
                            // progress themselves.
                            hideProgress()
                        }

                        // The failure message is ignored; only the progress indicator is cleared.
                        override fun onFailure(errorMessage: String?) {
                            hideProgress()
                        }
                    })
                }
            }

            // A left swipe has no action.
            override fun onLeftClicked(position: Int) {
            }
        })

        // ItemTouchHelper handles the swipe gestures. The item decoration forwards each
        // RecyclerView draw pass to swipeController.onDraw, so its drawing is repainted with the
        // list.
        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                swipeController.onDraw(context, c)
            }
        })
    }

    /**
     * Always switches to the All tab, builds a new EventAdapter over eventList, attaches it, and
     * then calls bindView to start the query for that tab. The adapter must exist before snapshots
     * arrive, since updateListWithFilters skips the update while adapter is null.
     */
    fun selectType() {
        selectedTab = Enums.EventType.All
        adapter = EventAdapter(context, selectedTab, eventList)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        bindView()
    }


    //Overflow Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_event_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_sort) {

            // The popup is built only once, anchored to the toolbar's action_sort view. If that
            // view is not found, nothing is built and nothing is shown.
            if (sortPopupMenu == null) {
                val v = activity?.findViewById<View>(R.id.action_sort)
                if (v != null) {
                    val contextThemeWrapper: Context = ContextThemeWrapper(context, R.style.popupMenuStyle)

                    sortPopupMenu = PopupMenu(contextThemeWrapper, v)
                    sortPopupMenu!!.menuInflater.inflate(R.menu.menu_sort_filter_event, sortPopupMenu!!.menu)
                    sortPopupMenu!!.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Each choice saves its code and updates the current option. Sort
                            // choices also set sortChanged, so updateListWithFilters sorts
                            // eventList again.
                            when (item?.itemId) {
                                R.id.action_sort_ascending -> {
                                    SettingsHelper.setInt(requireContext(), SORT_OPTION, Enums.SortOption.NewToOld.value)
                                    currentSortOption = Enums.SortOption.NewToOld
                                    sortChanged = true
                                }
                                R.id.action_sort_descending -> {
                                    SettingsHelper.setInt(requireContext(), SORT_OPTION, Enums.SortOption.OldToNew.value)
                                    currentSortOption = Enums.SortOption.OldToNew
                                    sortChanged = true
                                }
                                R.id.action_sort_alphabetical -> {
                                    SettingsHelper.setInt(requireContext(), SORT_OPTION, Enums.SortOption.Alphabetical.value)
                                    currentSortOption = Enums.SortOption.Alphabetical
                                    sortChanged = true
                                }
                                R.id.action_filter_all -> {
                                    SettingsHelper.setInt(requireContext(), FILTER_OPTION_EVENT, FILTER_ALL)
                                    currentFilterOption = FILTER_ALL
                                }
                                R.id.action_created_by_me -> {
                                    SettingsHelper.setInt(requireContext(), FILTER_OPTION_EVENT, FILTER_CREATEBYME)
                                    currentFilterOption = FILTER_CREATEBYME
                                }
                            }

                            // Re-sorts and re-filters the last snapshot straight away, without
                            // waiting for Firestore.
                            updateListWithFilters()
                            item?.isChecked = true

                            return true
                        }
                    })

                    // Checks the items that match the options loaded in onCreate, so the first
                    // opening shows the current choices.
                    when (currentSortOption) {
                        Enums.SortOption.NewToOld -> {
                            sortPopupMenu?.menu?.findItem(R.id.action_sort_ascending)?.isChecked = true
                        }
                        Enums.SortOption.OldToNew -> {
                            sortPopupMenu?.menu?.findItem(R.id.action_sort_descending)?.isChecked = true
                        }
                        Enums.SortOption.Alphabetical -> {
                            sortPopupMenu?.menu?.findItem(R.id.action_sort_alphabetical)?.isChecked = true
                        }
                    }
                    if (currentFilterOption == FILTER_ALL) {
                        sortPopupMenu?.menu?.findItem(R.id.action_filter_all)?.isChecked = true
                    } else if (currentFilterOption == FILTER_CREATEBYME) {
                        sortPopupMenu?.menu?.findItem(R.id.action_created_by_me)?.isChecked = true
                    }

                    // Recolours both section titles with a span over their full text in
                    // enabledInputTextColor.
                    val sortTitle: SpannableString = SpannableString(getString(R.string.sort_options))
                    sortTitle.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.enabledInputTextColor)), 0, sortTitle.length, 0);
                    sortPopupMenu?.menu?.findItem(R.id.sortGroupTitle)?.setTitle(sortTitle)
                    val filterTitle: SpannableString = SpannableString(getString(R.string.filter_options))
                    filterTitle.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.enabledInputTextColor)), 0, filterTitle.length, 0);
                    sortPopupMenu?.menu?.findItem(R.id.filterGroupTitle)?.setTitle(filterTitle)

                }
            }
            if (sortPopupMenu != null) {
                sortPopupMenu!!.show()
            }
        }
        // Returns true for every item, including items other than action_sort.
        return true
    }


    /**
     * Rebinds once EventManager reports that it has initialised, since bindView does nothing until
     * the user is logged in and a query exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DataEvents) {
        if (event.event == DataEvents.Event.INITIALIZE_COMPLETE) {
            bindView()
        }
    }

    /**
     * Redraws the rows when a template has been pulled; the list contents stay the same.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UIEvents) {
        if (event.event == UIEvents.Event.TEMPLATE_PULLED) {
            adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Attaches a snapshot listener to the main event query for selectedTab, but only when the user
     * is logged in and the query is not null. Otherwise the current listener stays as it is.
     */
    private fun bindView() {
        if (AccountManager.instance.isLoggedIn && EventManager.instance.mainEventQuery(selectedTab) != null) {
            // Removes the earlier listener first, so repeated calls from onResume, selectType and
            // INITIALIZE_COMPLETE never leave two listeners filling the same lists.
            queryListener?.remove()
            queryListener = null
            queryListener = EventManager.instance.mainEventQuery(selectedTab)!!
                    .addSnapshotListener(EventListener { snapshots, e ->
                        // A null snapshot, as on a listener error, leaves the list, myEvents and
                        // the default event as they were.
                        if (snapshots == null) return@EventListener
                        // Each snapshot carries the full result set, so the list is rebuilt from
                        // scratch rather than patched.
                        pendingList.clear()
                        if (snapshots != null) {
                            for (snapshot in snapshots) {
                                // The document id and the GeoPoint in the "location" field are set
                                // separately, after the rest of the document is mapped into an
                                // Event.
                                var event = snapshot.toObject(Event::class.java)
                                event.eventId = snapshot.id
                                event.geoPoint = snapshot.getGeoPoint("location")

                                pendingList.add(event)
                            }
                        }

                        // The shared myEvents holds the full, unfiltered set, which the search
                        // listener reads.
                        EventManager.instance.myEvents.clear()
                        EventManager.instance.myEvents.addAll(pendingList)

                        updateListWithFilters()
                        var currentUser = AccountManager.instance.currentUser
                        // Reset the default event when it is no longer listed or is locked
                        currentUser?.defaultEventId?.let { defaultEventId ->
                            var found = false
                            var isLocked = false
                            for (event in pendingList) {
                                if (event.eventId == defaultEventId) {
                                    found = true
                                    isLocked = event.isLocked
                                    break
                                }
                            }
                            // Example: if default id X is missing from this snapshot, or is
                            // present with isLocked true, setDefaultEventId is called with the
                            // Firebase user's uid. The adapter redraws on any response, and a
                            // failure is ignored.
                            if (!found || isLocked) {
                                EventManager.instance.setDefaultEventId(context, FirebaseAuth.getInstance().currentUser?.uid, object : CompletionListenerTwoResponse<Boolean, Event?> {
                                    override fun onResponse(success: Boolean?, response2: Event?) {
                                        adapter?.notifyDataSetChanged()
                                    }

                                    override fun onFailure(errorMessage: String?) {}
                                })
                            }
                        }
                    })
        }
    }


    /**
     * Sorts pendingList by currentSortOption, copies it into eventList, sorts again when
     * sortChanged is set, applies the owner filter and passes the result to the adapter.
     */
    fun updateListWithFilters() {

        if (pendingList.size > 0) {
            when (currentSortOption) {
                Enums.SortOption.NewToOld -> {
                    // Example: for createdAt values 20 and 10, compareValues(rhs, lhs) puts 20
                    // first, so the newest event is on top. compareValues ranks null below any
                    // value, so a null createdAt sorts last here and first in OldToNew.
                    pendingList.sortWith(Comparator { lhs, rhs -> compareValues(rhs.createdAt, lhs.createdAt) })
                }

                Enums.SortOption.OldToNew -> {
                    pendingList.sortWith(Comparator { lhs, rhs -> compareValues(lhs.createdAt, rhs.createdAt) })
                }

                Enums.SortOption.Alphabetical -> {
                    // Case is ignored by lowercasing both titles in the default locale. Titles
                    // that differ only in case keep their relative order, since sortWith is a
                    // stable sort.
                    pendingList.sortWith(Comparator { lhs, rhs -> (lhs.title.lowercase(Locale.getDefault()) .compareTo (rhs.title.lowercase(Locale.getDefault()))) })
                }
            }
        }

        eventList.clear()
        eventList.addAll(pendingList)

        if (eventList.isEmpty()) {
            sortChanged = true
        }

        // This second sort runs only after a menu choice or on an empty list.
        if (sortChanged) {
            sortChanged = false

            when (currentSortOption) {
                Enums.SortOption.NewToOld -> {
                    eventList.sortWith(Comparator { lhs, rhs -> compareValues(rhs.createdAt, lhs.createdAt) })
                }

                Enums.SortOption.OldToNew -> {
                    eventList.sortWith(Comparator{ lhs, rhs -> compareValues(lhs.createdAt, rhs.createdAt) })
                }

                Enums.SortOption.Alphabetical -> {
                    eventList.sortWith(Comparator{ lhs, rhs -> (lhs.title.lowercase(Locale.getDefault()) .compareTo (rhs.title.lowercase(Locale.getDefault()))) })
                }
            }
        }

        // Example: three events where only one has isOwner true leave a one-item eventList. A new
        // list is assigned here, so eventList no longer refers to the list the adapter was built
        // with.
        if (currentFilterOption == FILTER_CREATEBYME) {
            var ownedEvents: ArrayList<Event> = arrayListOf<Event>()

            for (event in eventList) {
                if (event.isOwner) {
                    ownedEvents.add(event)
                }
            }

            eventList = ownedEvents
        }

        // The adapter always receives the current eventList object, whether it is the filtered
        // copy or the full list.
        adapter?.updateList(eventList)
    }
}
