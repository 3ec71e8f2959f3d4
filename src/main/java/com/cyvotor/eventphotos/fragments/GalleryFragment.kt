/*
 * Shows an event's photos and videos in a three-column grid that is fed by Firestore snapshots.
 * Once the view exists, a listener on the current user's settings for the event builds the photo
 * query from those settings. Each asset snapshot rebuilds pendingList from server documents plus
 * this event's in-progress uploads. updateListWithFilters then sorts it, filters it by moderation
 * state and type, and copies the result into assetList, which backs the GalleryAdapter. Sort and
 * filter choices come from a popup on the action bar and persist through SettingsHelper; the
 * options menu swaps between select and cancel menus to drive multi-select mode. The host activity
 * reports added assets, finished jobs and event changes through EventDetailCallback.
 */
package com.cyvotor.eventphotos.fragments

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
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.FragmentContainerActivity
import com.cyvotor.eventphotos.adapters.GalleryAdapter
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.extensions.LatoButton
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.GridSpacingItemDecoration
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import org.greenrobot.eventbus.Subscribe

class GalleryFragment : BaseFragment(), EventDetailViewActivity.EventDetailCallback {

    /**
     * The list handed to GalleryAdapter. updateListWithFilters clears and refills this same
     * instance instead of assigning a new list, so the object passed to the adapter stays the one
     * that holds the results.
     */
    var assetList = ArrayList<EventAsset>()
    /**
     * Unsorted, unfiltered source for the grid: every mapped document from the latest snapshot,
     * this event's in-progress uploads, and locally added pending assets merged back in. Filtering
     * reads from it but never removes entries.
     */
    var pendingList = ArrayList<EventAsset>()
    var adapter: GalleryAdapter? = null
    private var galleryMenu : Menu? = null
    /**
     * Latest settings document for the current user in this event. It stays null until the first
     * settings snapshot arrives; its role decides which popup menu and filter options an admin
     * sees.
     */
    var mySettings : EventUserSettings? = null
    /**
     * Sort and filter start from the values stored by SettingsHelper in onCreate. The type option
     * is not stored, so it starts at All for every new fragment.
     */
    private var currentSortOption = Enums.SortOption.NewToOld
    private var currentFilterOption = Enums.FilterOption.All
    private var currentTypeOption = Enums.TypeOption.All
    private var settingsListener : ListenerRegistration? = null
    var assetsListener : ListenerRegistration? = null

    /**
     * Menu resource inflated when there is no user filter. It switches to menu_cancel on entering
     * multi-select and back to menu_gallery on leaving it, and it takes effect only after
     * invalidateOptionsMenu triggers onCreateOptionsMenu.
     */
    private var menuToChoose = R.menu.menu_gallery

    private var sortChanged = false

    /**
     * Built on the first sort tap and reused afterwards, so its menu resource (admin or non-admin)
     * is fixed at that moment. Filter visibility is re-evaluated on each show.
     */
    private var sortPopupMenu : PopupMenu? = null

    /**
     * Read from the FILTERID argument and passed into the photo query. When it is non-null, the
     * options menu uses menu_gallery_back instead of the select and cancel menus.
     */
    var userIDFilter : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The stored FILTER_OPTION int is used as an index into values(), with a default of 0. The
        // popup writes FilterOption.value, so the stored value and the index agree only while each
        // value matches its position. An out-of-range number makes the array get throw.
        currentFilterOption = Enums.FilterOption.values().get(SettingsHelper.getInt(requireContext(), "FILTER_OPTION", 0))
        // IS_NEWTOOLD defaults to true, so a fresh install sorts NewToOld.
        currentSortOption = if (SettingsHelper.getBoolean(requireContext(), "IS_NEWTOOLD", true)) Enums.SortOption.NewToOld else Enums.SortOption.OldToNew
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The 3 passed to the decoration matches the span count of 3 given to the
        // GridLayoutManager.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(GridSpacingItemDecoration(3, 2, false))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The empty view starts hidden and is shown only by processEmptyView after the first
        // filter pass.
        requireView().findViewById<LinearLayout>(R.id.emptyContainer).visibility = View.GONE
        // The event is read back from the Serializable EVENT argument. If it is null, no listeners
        // are attached and the grid never gets an adapter.
        event = arguments?.get("EVENT") as Event? ?: null
        userIDFilter = arguments?.getString("FILTERID") ?: null
        event?.let {
            // The listener is keyed on the event and the current user's id. Every settings change
            // replaces the asset listener and creates a new adapter.
            settingsListener = EventManager.getInstance().configureListenerForEventSettings(it, AccountManager.getInstance().currentUser?.userId, EventListener { data, _ ->
                if (data != null && data.exists()) {
                    val settings = data.toObject(EventUserSettings::class.java)
                    settings?.let { s ->
                        s.settingsId = data.id
                        mySettings  = s
                        // The photo query depends on the user's settings, so it is built only once
                        // settings arrive. If the query comes back null, no asset listener is
                        // attached. The query of earlier settings is removed first.
                        assetsListener?.remove()
                        assetsListener = EventManager.getInstance().getQueryForEventPhotos(this.event, s, userIDFilter, AccountManager.getInstance().isAnonymousAccount)?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                                // pendingList is rebuilt from scratch on every snapshot. Documents
                                // that fail to map are logged and skipped, not shown. A null
                                // snapshot, as on a listener error, leaves the list as it was.
                                if (snapshot == null) return
                                pendingList.clear()
                                snapshot?.forEach { document ->
                                    try {
                                        val asset = document.toObject(EventAsset::class.java)
                                        asset.assetId = document.id
                                        pendingList.add(asset)
                                    }catch (exception : Exception) {
                                        exception.printStackTrace()
                                    }
                                }

                                // Only uploads whose event id matches this fragment's event are
                                // shown. Each one becomes a generated pending asset, so it appears
                                // in the grid before the server has a document for it.
                                val pendingAssets =  EventManager.getInstance().pendingUploadList?.filter {
                                    it.event?.eventId == event!!.eventId
                                }
                                pendingAssets?.let {
                                    for (upload in it) {
                                        // The upload's video flag selects the Video or Image asset
                                        // type for the placeholder.
                                        if (upload.isVideo) {
                                            pendingList.add(EventAsset.generatePendingAsset(upload.assetID, upload.uriString, Enums.EventAssetType.Video, true))
                                        } else {
                                            pendingList.add(EventAsset.generatePendingAsset(upload.assetID, upload.uriString, Enums.EventAssetType.Image, true))
                                        }
                                    }
                                }

                                updateListWithFilters()
                            }
                        })

                        // A fresh adapter is built around the existing assetList on each settings
                        // update. Until the new query's first snapshot arrives, it shows whatever
                        // the previous filter pass left in assetList.
                        adapter = GalleryAdapter(context, this.event, assetList, activity)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
                    }
                }
            })
        }

        // Forces onCreateOptionsMenu to run again now that userIDFilter has been read from the
        // arguments.
        activity?.invalidateOptionsMenu()
        // The upload and camera buttons act only when the host is EventDetailViewActivity; with
        // any other host the safe cast makes them do nothing.
        requireView().findViewById<LatoButton>(R.id.uploadButton)?.setOnClickListener {
            (activity as? EventDetailViewActivity)?.selectPhoto()
        }

        requireView().findViewById<LatoButton>(R.id.cameraButton)?.setOnClickListener {
            (activity as? EventDetailViewActivity)?.takePicture()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the grid from assetList on return to the screen without re-querying.
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * No FILTERID is put here, so userIDFilter stays null and the full gallery menu is used.
         */
        fun newInstance(event : Event?) : GalleryFragment {
            val args = Bundle().apply {
                putSerializable("EVENT", event)
            }
            val fragment = GalleryFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The filterID is stored as FILTERID; it narrows the photo query and selects the back-only
         * menu.
         */
        fun newInstance(event: Event?, filterID: String?) : GalleryFragment {
            val fragment = GalleryFragment()
            val args = Bundle().apply {
                putSerializable("EVENT", event)
                putString("FILTERID", filterID)
            }
            fragment.arguments = args
            return fragment
        }
    }

    @Subscribe
    fun onEvent(event: UIEvents) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops settings and asset snapshots once the view is gone. processEmptyView calls
        // requireView, which throws without a view.
        settingsListener?.remove()
        assetsListener?.remove()
    }

    /**
     * A user-filtered gallery always gets menu_gallery_back, whatever multi-select state
     * menuToChoose holds.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (userIDFilter == null)
         inflater.inflate(menuToChoose, menu)
        else
            inflater.inflate(R.menu.menu_gallery_back, menu)

        galleryMenu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Leaves multi-select mode: it restores the normal menu, clears the adapter's selection mode,
     * and restores the activity's up arrow and bottom menu.
     */
    private fun cancelMultiSelectMode() {
        menuToChoose = R.menu.menu_gallery

        activity?.invalidateOptionsMenu()

        adapter?.disableMultiSelectMode()
        activityMutiSelectMode(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Enters multi-select: the adapter and activity switch first, and then the menu is
            // swapped to the cancel menu.
            R.id.action_select -> {
                adapter?.enableMultiSelectMode()
                activityMutiSelectMode(true)
                menuToChoose = R.menu.menu_cancel

                activity?.invalidateOptionsMenu()
            }
            R.id.action_cancel -> {
                cancelMultiSelectMode()
            }
            R.id.action_close -> {
                // Closing is handled only inside FragmentContainerActivity; in any other host this
                // item does nothing.
                if (activity is FragmentContainerActivity)
                    (activity as FragmentContainerActivity).closeAndBackEventDetail()
            }
            R.id.action_sort -> {
                // The popup is anchored to the toolbar view with the action_sort id. If the
                // activity has no such view, the let block is skipped and no popup appears.
                val sortActionView = activity?.findViewById<View>(R.id.action_sort)

                var menuToLoad = R.menu.menu_sort_filter_asset

                // Any role other than Admin, including a null mySettings whose role reads as null,
                // loads the non-owner menu.
                if (mySettings?.role != Enums.EventUserRole.Admin.value) {
                    menuToLoad =  R.menu.menu_sort_filter_asset_not_owner
                }

                sortActionView?.let {
                    // The popup and its listener are set up only once; later taps skip straight to
                    // the multi-select check and show.
                    if (sortPopupMenu == null) {
                        sortPopupMenu = PopupMenu(ContextThemeWrapper(context, R.style.popupMenuStyle), it)
                        sortPopupMenu?.menuInflater?.inflate(menuToLoad, sortPopupMenu?.menu)
                        sortPopupMenu?.setOnMenuItemClickListener (object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem?): Boolean {
                                when (item?.itemId) {
                                    R.id.action_sort_descending -> {
                                        // action_sort_descending stores false and selects
                                        // OldToNew, while action_sort_ascending stores true and
                                        // selects NewToOld. Both persist the choice before
                                        // re-filtering.
                                        SettingsHelper.setBoolean(requireContext(), "IS_NEWTOOLD", false)
                                        currentSortOption = Enums.SortOption.OldToNew
                                        sortChanged = true
                                        updateListWithFilters()
                                    }
                                    R.id.action_sort_ascending -> {
                                        SettingsHelper.setBoolean(requireContext(), "IS_NEWTOOLD", true)
                                        currentSortOption = Enums.SortOption.NewToOld
                                        sortChanged = true
                                        updateListWithFilters()
                                    }
                                    R.id.action_filter_all -> {
                                        // Each filter choice persists its enum value under
                                        // FILTER_OPTION before re-filtering. onCreate reads that
                                        // value back as an index.
                                        SettingsHelper.setInt(requireContext(), "FILTER_OPTION", Enums.FilterOption.All.value)
                                        currentFilterOption = Enums.FilterOption.All
                                        updateListWithFilters()
                                    }
                                    R.id.action_filter_approved -> {
                                        SettingsHelper.setInt(requireContext(), "FILTER_OPTION", Enums.FilterOption.Approved.value)
                                        currentFilterOption = Enums.FilterOption.Approved
                                        updateListWithFilters()
                                    }

                                    R.id.action_filter_moderation -> {
                                        SettingsHelper.setInt(requireContext(), "FILTER_OPTION", Enums.FilterOption.NeedApproval.value)
                                        currentFilterOption = Enums.FilterOption.NeedApproval
                                        updateListWithFilters()
                                    }

                                    R.id.action_filter_flagged -> {
                                        SettingsHelper.setInt(requireContext(), "FILTER_OPTION", Enums.FilterOption.Flagged.value)
                                        currentFilterOption = Enums.FilterOption.Flagged
                                        updateListWithFilters()
                                    }

                                    R.id.action_filter_denied -> {
                                        SettingsHelper.setInt(requireContext(), "FILTER_OPTION", Enums.FilterOption.ModeratedDenied.value)
                                        currentFilterOption = Enums.FilterOption.ModeratedDenied
                                        updateListWithFilters()
                                    }

                                    // Type choices only change the in-memory option and are not
                                    // persisted.
                                    R.id.action_type_all -> {
                                        currentTypeOption = Enums.TypeOption.All
                                        updateListWithFilters()
                                    }

                                    R.id.action_type_photos -> {
                                        currentTypeOption = Enums.TypeOption.Photos
                                        updateListWithFilters()
                                    }

                                    R.id.action_type_video -> {
                                        currentTypeOption = Enums.TypeOption.Videos
                                        updateListWithFilters()
                                    }
                                }

                                item?.isChecked = true
                                return true
                            }

                        })

                        // Check marks are set from the stored settings when the popup is built,
                        // since the listener only checks items on later clicks.
                        if (SettingsHelper.getBoolean(requireContext(), "IS_NEWTOOLD", true))
                        {
                            sortPopupMenu?.menu?.findItem(R.id.action_sort_ascending)?.isChecked = true
                        }
                        else {
                            sortPopupMenu?.menu?.findItem(R.id.action_sort_descending)?.isChecked = true
                        }

                        // A stored index that matches none of the five values leaves no filter
                        // item checked.
                        val index = SettingsHelper.getInt(requireContext(), "FILTER_OPTION",0)
                        if (index == Enums.FilterOption.All.value) {
                            sortPopupMenu?.menu?.findItem(R.id.action_filter_all)?.isChecked = true
                        }
                        else if (index == Enums.FilterOption.Approved.value){
                            sortPopupMenu?.menu?.findItem(R.id.action_filter_approved)?.isChecked = true
                        }

                        else if (index == Enums.FilterOption.NeedApproval.value) {
                            sortPopupMenu?.menu?.findItem(R.id.action_filter_moderation)?.isChecked = true
                        }

                        else if (index == Enums.FilterOption.Flagged.value) {
                            sortPopupMenu?.menu?.findItem(R.id.action_filter_flagged)?.isChecked = true
                        }

                        else if (index == Enums.FilterOption.ModeratedDenied.value) {
                            sortPopupMenu?.menu?.findItem(R.id.action_filter_denied)?.isChecked = true
                        }

                        // Type is always checked as All at build time; this matches
                        // currentTypeOption because the popup is built only once and the type
                        // starts at All.
                        sortPopupMenu?.menu?.findItem(R.id.action_type_all)?.isChecked = true

                        // Gives each group title item a color span across the whole string.
                        setPopupMenuTitle(R.string.sort_options, R.id.sortGroupTitle, sortPopupMenu!!)
                        setPopupMenuTitle(R.string.filter_options, R.id.filterGroupTitle, sortPopupMenu!!)
                        setPopupMenuTitle(R.string.type_options, R.id.typeGroupTitle, sortPopupMenu!!)
                    }

                    // Opening the popup leaves multi-select mode in both the adapter and the
                    // activity.
                    if (adapter?.isMultiSelectMode == true) {
                        adapter?.disableMultiSelectMode()
                        activityMutiSelectMode(false)
                    }

                    // Filter options are re-evaluated on every show: they are hidden for
                    // non-admins and when settings have not arrived yet.
                    mySettings?.let { s ->
                        if (s.role != Enums.EventUserRole.Admin.value)
                            GeneralHelper.hideFilterOptions(sortPopupMenu)
                        else GeneralHelper.showFilterOptions(sortPopupMenu)
                    } ?: kotlin.run {
                        GeneralHelper.hideFilterOptions(sortPopupMenu)
                    }

                    sortPopupMenu?.show()
                }


            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a SpannableString of the string resource with one ForegroundColorSpan from index 0 to
     * its length. If the menu has no item with the menuTitle id, the title is left unchanged.
     */
    private fun setPopupMenuTitle(stringResource: Int,menuTitle: Int, popMenu: PopupMenu) {
        val spannedTitle = SpannableString(getString(stringResource))
        spannedTitle.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.enabledInputTextColor)), 0, spannedTitle.length, 0)
        popMenu.menu.findItem(menuTitle)?.title = spannedTitle
    }

    /**
     * Requires the host to be EventDetailViewActivity; the unchecked cast throws for any other
     * host. Multi-select hides the up arrow and shows the zip bottom menu, and leaving it reverses
     * both.
     */
    private fun activityMutiSelectMode(isMultiSelect: Boolean) {
        val myActivity = activity as EventDetailViewActivity
        if (isMultiSelect) {
            myActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            myActivity.showZipBottomMenu()
        } else {
            myActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            myActivity.hideZipBottomMenu()
        }
        adapter?.notifyDataSetChanged()
    }

    fun updateListWithFilters() {
        // Keep locally added pending assets that are not yet in the pending list
        if (assetList.isNotEmpty()) {
            val new = ArrayList<EventAsset>()

            assetList.filter {
                // An asset in the Pending state that sits in assetList but has no matching assetId
                // in pendingList is appended to pendingList, so a snapshot that does not yet
                // include it does not drop it. For example, if assetList holds pending A and B and
                // the snapshot yields only B, A is added back.
                it.state == Enums.EventAssetState.Pending.value
            }.apply {
                if (!isNullOrEmpty()) {
                    for (localAsset in this) {
                       if (pendingList.firstOrNull {
                                asset ->
                               asset.assetId == localAsset.assetId
                           } == null) {
                           new.add(localAsset)
                       }
                    }

                    if (new.isNotEmpty()) {
                        pendingList.addAll(new)
                    }
                }
            }
        }

        // sortedWith returns a new list sorted by createdAt, so pendingList keeps its insertion
        // order. Items with equal createdAt keep their relative order.
        var list = if (currentSortOption == Enums.SortOption.NewToOld) {
            pendingList.sortedWith(compareByDescending { it.createdAt })
        }
        else {
            pendingList.sortedWith(compareBy { it.createdAt })
        }

        // Approved uses a numeric comparison, so every state whose value is at most
        // ModeratedApproved.value passes. Each other filter keeps a single state, and an unmatched
        // option yields an empty list.
        list = when (currentFilterOption) {
            Enums.FilterOption.All -> {
                list
            }

            Enums.FilterOption.Approved -> {
                list.filter {
                    it.state <= Enums.EventAssetState.ModeratedApproved.value
                }
            }
            Enums.FilterOption.NeedApproval -> {
                list.filter {
                    it.state == Enums.EventAssetState.NeedApproval.value
                }
            }
            Enums.FilterOption.Flagged -> {
                list.filter {
                    it.state == Enums.EventAssetState.Flagged.value
                }
            }
            Enums.FilterOption.ModeratedDenied -> {
                list.filter {
                    it.state == Enums.EventAssetState.ModeratedDenied.value
                }
            }
            else -> {
                emptyList()
            }
        }

        // The type filter runs after the state filter; All and any other option pass the list
        // through unchanged.
        list = when (currentTypeOption) {
            Enums.TypeOption.Photos -> {
                list.filter {
                    it.type == Enums.EventAssetType.Image.value
                }
            }
            Enums.TypeOption.Videos -> {
                list.filter {
                    it.type == Enums.EventAssetType.Video.value
                }
            }
            else -> {
                list
            }
        }

        // The same assetList instance is cleared and refilled before the adapter is notified.
        assetList.clear()
        assetList.addAll(list)

        adapter?.notifyDataSetChanged()

        processEmptyView()
    }

    private fun processEmptyView() {
        // The empty view shows only when both lists are empty. If a filter hides everything while
        // pendingList still has items, the grid is blank but the empty container stays hidden.
        if (assetList.isEmpty() && pendingList.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.emptyContainer)?.apply {
                visibility = View.VISIBLE
            }
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.emptyContainer)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * On success, the select icon is also reset. cancelMultiSelectMode runs in both cases, so a
     * failed job still leaves multi-select mode.
     */
    override fun onJobProccessed(isSuccess: Boolean) {
        if (isSuccess) {
            adapter?.disableMultiSelectMode()
            activityMutiSelectMode(false)
            galleryMenu?.findItem(R.id.action_select)?.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_multi_select_btn)
        }

        cancelMultiSelectMode()
    }

    /**
     * A new asset goes to the front under NewToOld and to the end otherwise, without a re-sort. It
     * is also added to the activity's pendingList, and if its state is Pending, the next filter
     * pass merges it into this fragment's pendingList.
     */
    override fun onAssetAdded(asset: EventAsset) {
        asset?.let {
            if (currentSortOption == Enums.SortOption.NewToOld) {
                assetList.add(0, it)
            }
            else {
                assetList.add(assetList.size, it)
            }
            adapter?.notifyDataSetChanged()
            activity?.let { act ->
                if (act is EventDetailViewActivity) {
                    act.pendingList.add(it)
                }
            }
            requireView().findViewById<LinearLayout>(R.id.emptyContainer).visibility = View.GONE
        }
    }

    /**
     * The replacement event is used by the next settings callback to build the photo query and to
     * match pending uploads by event id.
     */
    override fun onEventUpdated(event: Event) {
        this.event = event
    }
}
