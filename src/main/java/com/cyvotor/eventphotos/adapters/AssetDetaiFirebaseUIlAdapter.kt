/*
 * Shows an event's assets as swipeable pages, kept live by a Firestore snapshot listener. The init
 * block reads the saved filter and sort choices, builds the query through EventManager and
 * registers the listener. Each snapshot is mapped to EventAsset objects, then sorted, filtered and
 * copied into assetList, after which the pager and the optional listener are notified. getItem
 * builds one ImagePageFragment per asset, using the current slideshow and button flags and the
 * hosting activity as callback.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.activities.ImageDetailActivity
import com.cyvotor.eventphotos.fragments.ImagePageFragment
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.ListenerRegistration

/**
 * The context must be an ImageDetailActivity, since init casts it; a null or other context fails
 * that cast.
 */
class AssetDetaiFirebaseUIlAdapter(context: Context?, fm: FragmentManager, private val event: Event?, private val settings: EventUserSettings, private val listener: AssetDetaiFirebaseUIlAdapterListener?, filter: String?, isSlideshow: Boolean) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Holds the registration from addSnapshotListener; snapshots keep arriving until remove() is
     * called on it.
     */
    var assetsListener: ListenerRegistration? = null
    /**
     * The sorted and filtered assets that getCount and getItem read; only updateListWithFilters
     * replaces its contents.
     */
    private val assetList = ArrayList<EventAsset>()
    private var toggleButtons = true
    private var currentSortOption: Enums.SortOption = Enums.SortOption.OldToNew
    private var currentFilterOption = Enums.FilterOption.All
    private var callback: ImagePageFragment.Callback? = null
    private var isSlideshow: Boolean

    interface AssetDetaiFirebaseUIlAdapterListener {
        fun onAssetReady(assets: List<EventAsset>)
    }

    /**
     * Each call creates a new fragment; position must be below assetList.size.
     */
    override fun getItem(position: Int): Fragment {
        val asset = assetList[position]
        val newInstance: ImagePageFragment = ImagePageFragment.newInstance(event, asset, settings, isSlideshow, toggleButtons)
        newInstance.callback = callback
        newInstance.bindAsset(asset)
        return newInstance
    }

    override fun getCount(): Int {
        return assetList.size
    }

    /**
     * Only pages created after this call see the new value, because getItem reads the flag at
     * creation and nothing is notified here.
     */
    fun setSlideshow(isSlideshow: Boolean) {
        this.isSlideshow = isSlideshow
    }

    /**
     * Like setSlideshow, this affects only pages built afterwards.
     */
    fun setToggleButtons(showButtons: Boolean) {
        this.toggleButtons = showButtons
    }

    /**
     * NewToOld sorts by createdAt descending, anything else ascending; compareValues puts null
     * createdAt first in ascending order. Example: createdAt 5, 1, 3 gives 5, 3, 1 under NewToOld
     * and 1, 3, 5 otherwise. The listener receives assetList itself, whose contents change on the
     * next snapshot.
     */
    private fun updateListWithFilters(pendingList: MutableList<EventAsset>) {
        if (currentSortOption == Enums.SortOption.NewToOld) {
            pendingList.sortWith(Comparator { e1, e2 ->
                compareValues(e2.createdAt, e1.createdAt)
            })
        } else if (pendingList.size > 1) {
            pendingList.sortWith(Comparator { e1, e2 ->
                compareValues(e1.createdAt, e2.createdAt)
            })
        }
        val filteredList = filter(pendingList, currentFilterOption)
        assetList.clear()
        assetList.addAll(filteredList)
        notifyDataSetChanged()
        if (listener != null) {
            listener.onAssetReady(assetList)
        }
    }

    // Keeps only the assets whose state matches the filter; the given list is modified in place.
    private fun filter(list: MutableList<EventAsset>, filterOption: Enums.FilterOption): List<EventAsset> {
        if (filterOption == Enums.FilterOption.All) {
            return list
        }
        // The copy is needed because the loop reads from it while the given list is cleared and
        // refilled.
        val allAssets = ArrayList<EventAsset>()
        allAssets.addAll(list)
        list.clear()
        for (asset in allAssets) {
            // "Approved" also keeps the photos approved on upload, as the gallery's filter does.
            if (asset.state == filterOption.value ||
                    filterOption == Enums.FilterOption.Approved && asset.state == Enums.EventAssetState.Approved.value) {
                list.add(asset)
            }
        }
        return list
    }

    init {
        callback = context as ImageDetailActivity
        // The stored value must be a valid index into FilterOption.values(); with nothing stored,
        // index 0 is used.
        currentFilterOption = Enums.FilterOption.values()[SettingsHelper.getInt(context, "FILTER_OPTION", 0)]
        // With no stored preference, assets are shown newest first.
        currentSortOption = if (SettingsHelper.getBoolean(context, "IS_NEWTOOLD", true)) {
            Enums.SortOption.NewToOld
        } else {
            Enums.SortOption.OldToNew
        }
        // The query must not be null, or the following line throws.
        val ref = EventManager.getInstance().getQueryForEventPhotos(event, settings, filter, AccountManager.getInstance().isAnonymousAccount)
        assetsListener = ref!!.addSnapshotListener { snapshot, e ->
            if (snapshot == null) return@addSnapshotListener
            val pendingList = ArrayList<EventAsset>()
            for (doc in snapshot.documents) {
                // A document that fails to map is skipped alone, so the rest of the snapshot still
                // shows.
                try {
                    val asset = doc.toObject(EventAsset::class.java)
                    if (asset != null) {
                        // The document id is copied into assetId after mapping.
                        asset.assetId = doc.id
                        pendingList.add(asset)
                    }
                } catch (ex: Exception) {
                }
            }
            // Every snapshot rebuilds the whole list rather than applying changes.
            updateListWithFilters(pendingList)
        }
        this.isSlideshow = isSlideshow
    }
}
