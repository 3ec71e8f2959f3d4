/*
 * A RecyclerView adapter that shows an event's assets as gallery cells. Each bind loads an image
 * with Glide, picks a state overlay, and sizes the cell for normal or multi-select mode. Outside
 * multi-select mode it also asks EventManager for the asset's likes and writes the returned asset
 * back into the list. The adapter owns the asset list, but the selection lives in the
 * EventDetailViewActivity's assetZipList: tapping a cell adds or removes its asset, and
 * disableMultiSelectMode clears it. Outside multi-select mode a tap posts an image detail event on
 * the default EventBus.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.BaseActivity
import com.cyvotor.eventphotos.activities.CreateCommentActivity
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.helpers.AssetDiffCallback
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.holders.GalleryHolder
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import org.greenrobot.eventbus.EventBus

class GalleryAdapter(private var context: Context?, val event: Event?, assetList: List<EventAsset>, private var detailActivity: FragmentActivity?): RecyclerView.Adapter<GalleryHolder>() {
    /**
     * The cast does not copy, so the caller's list must be an ArrayList, and it is the same object
     * the adapter later sorts, clears and updates.
     */
    private var assetList = assetList as ArrayList<EventAsset>?
    var isMultiSelectMode: Boolean = false
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_asset, parent, false)
        return GalleryHolder(view);
    }

    override fun getItemCount(): Int {
        val assetList = this.assetList!!
        return assetList.size
    }

    /**
     * Holders are recycled, so the overlay and the play icon are hidden first; the checks below
     * make each one visible again only for an asset that needs it.
     */
    override fun onBindViewHolder(holder: GalleryHolder, position: Int) {
        val assetList = this.assetList!!
        val asset = assetList[position]

        val options = RequestOptions()
        options.placeholder(R.drawable.temp_event_placeholder)

        // The thumbnail is tried first, and if it fails to load, the error request loads the full
        // url instead. Both use DiskCacheStrategy.ALL, while the url-only branch below keeps
        // Glide's default caching.
        if (asset.thumbnailUrl != null) {
            Glide.with(context!!).load(asset.thumbnailUrl).diskCacheStrategy(DiskCacheStrategy.ALL).apply(options).error(Glide.with(context!!).load(asset.url).diskCacheStrategy(DiskCacheStrategy.ALL).apply(options)).into(holder.eventImageView)
        } else if (asset.url != null) {
            Glide.with(context!!).load(asset.url).apply(options).into(holder.eventImageView)
        }

        holder.needsApprovalView.visibility = View.GONE
        holder.playImageView.visibility = View.GONE

        // Flagged, NeedApproval and ModeratedDenied each get a fixed overlay image. Pending shows
        // an offline image when EventManager reports no connection, and otherwise an animated
        // upload drawable.
        if (asset.state == Enums.EventAssetState.Flagged.value) {
            holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay_flagged_image)
            holder.needsApprovalView.visibility = View.VISIBLE
        } else if (asset.state == Enums.EventAssetState.NeedApproval.value) {
            holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay_moderate_image)
            holder.needsApprovalView.visibility = View.VISIBLE
        } else if (asset.state == Enums.EventAssetState.ModeratedDenied.value) {
            holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay_denied_image)
            holder.needsApprovalView.visibility = View.VISIBLE
        } else if (asset.state == Enums.EventAssetState.Pending.value) {
            holder.needsApprovalView.visibility = View.VISIBLE

            if (!EventManager.instance.isReachable) {
                holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay_offline_image)
            } else {
                holder.needsApprovalView.setBackgroundResource(R.drawable.upload_animated)
                // This cast only holds while upload_animated is a frame animation resource, and
                // the animation has to be started explicitly to play.
                val frameAnimation = holder.needsApprovalView.background as AnimationDrawable
                frameAnimation.start()
            }
        }

        // In multi-select mode cells are 120 dp tall with likes and comments hidden. In normal
        // mode they are 150 dp tall and always enabled.
        if (isMultiSelectMode) {
            holder.likeCommentContainer.visibility = View.GONE
            var layoutParams = holder.itemView.layoutParams
            layoutParams.height = GeneralHelper.dpToPixels(context, 120f).toInt()
            holder.itemView.layoutParams = layoutParams

            if (detailActivity is EventDetailViewActivity) {
                val activity = detailActivity as EventDetailViewActivity
                val assetZipList = activity.assetZipList

                // A selected asset's overlay replaces any state overlay set above, because it is
                // applied afterwards.
                if (assetZipList != null && assetZipList.contains(asset)) {
                    holder.needsApprovalView.visibility = View.VISIBLE
                    holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay)
                }
            }

            // An asset the user neither owns nor may share is locked and its cell disabled. This
            // is checked after the selection overlay, so the lock overlay wins. Any other cell is
            // enabled, as a recycled holder may still be disabled from a locked asset.
            holder.itemView.isEnabled = true
            if(!asset.isAllowShare() && !asset.isOwner) {
                holder.needsApprovalView.setBackgroundResource(R.drawable.multi_select_overlay_locked_image)
                holder.needsApprovalView.visibility = View.VISIBLE
                holder.itemView.isEnabled = false
            }
        } else {
            var layoutParams = holder.itemView.layoutParams
            layoutParams.height = GeneralHelper.dpToPixels(context, 150f).toInt()
            holder.itemView.layoutParams = layoutParams
            holder.itemView.isEnabled = true
            holder.likeCommentContainer.visibility = View.VISIBLE
        }

        // Videos show a play icon on top of whatever overlay was chosen.
        if (asset.type == Enums.EventAssetType.Video.value) {
            holder.playImageView.visibility = View.VISIBLE
        }

        // A disabled locked cell does not perform clicks, so it can never be added to the
        // selection.
        holder.itemView.setOnClickListener {
            if (isMultiSelectMode) {
                if (detailActivity is EventDetailViewActivity) {
                    val activity = detailActivity as EventDetailViewActivity
                    val assetZipList = activity.assetZipList

                    if (assetZipList != null) {
                        if (assetZipList.contains(asset))
                            assetZipList.remove(asset)
                        else
                            assetZipList.add(asset)

                        // Only this cell is rebound, using the position captured when the listener
                        // was set, so its selection overlay shows or hides.
                        notifyItemChanged(position)
                    }
                }
            } else {
                // What the detail event opens is left to its EventBus subscribers.
                EventBus.getDefault().post(UIEvents.imageDetailEvent(asset))
            }
        }

        // Show the like and comment controls only when no overlay is visible
        if (holder.needsApprovalView.visibility != View.VISIBLE) {
            // While an overlay is showing, this block is skipped and the container is hidden in
            // the else branch at the end.
            if (isMultiSelectMode) {
                holder.likeCommentContainer.visibility = View.GONE
            } else {
                holder.likeCommentContainer.visibility = View.VISIBLE
            }

            // Show the comment count
            holder.commentButton.text = asset.commentCount.toString();

            // Fetch from the server the like count
            EventManager.instance.getLikesForAsset(event, asset, object: CompletionListenerTwoResponse<Boolean?, EventAsset?> {
                // responseTwo is a fresh copy of the asset from the server. Without it nothing
                // changes, and the cell keeps its previous like state.
                override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {
                    if (responseTwo == null)
                        return

                    val list = this@GalleryAdapter.assetList
                    // The list may have been re-sorted, refilled or shrunk and the holder rebound
                    // before the response arrives, so the asset is replaced where it now is, and
                    // the cell is updated only while it still shows that place.
                    val index = list?.indexOfFirst { it === asset } ?: -1
                    if (index >= 0)
                        list!![index] = responseTwo // Update the asset in the asset list
                    if (index < 0 || holder.bindingAdapterPosition != index)
                        return

                    val currentUser = AccountManager.instance.currentUser
                    val context = context!!

                    // With no signed-in user, a null user id is passed, and the result decides
                    // which like icon is shown.
                    if (responseTwo.doesUserLikeAsset(currentUser?.userId)) {
                        holder.likeImageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.like_icon_selected))
                    } else {
                        holder.likeImageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.like_icon))
                    }

                    // get count
                    var count = 0
                    // Only likes in the Liked state are counted. For example, three like records
                    // of which two are Liked give the text "2".
                    responseTwo.likes.forEach {
                        if (it.state == Enums.EventUserLikeState.Liked.value)
                            count++
                    }

                    holder.likeButton.text = "" + count
                }

                // A failed fetch is ignored, so the cell keeps the like icon and count it already
                // had.
                override fun onFailure(errorMessage: String?) {
                }
            })

            // Set the like button click handler
            holder.likeButton.setOnClickListener {
                // The asset captured at bind time decides whether this tap likes or unlikes. After
                // either call, a full rebind refetches likes for the visible cells, which updates
                // the icon and the count.
                val currentUser = AccountManager.instance.currentUser

                if (asset.doesUserLikeAsset(currentUser?.userId)) {
                    EventManager.instance.unlikeAsset(event, asset, object : CompletionListenerTwoResponse<Boolean?, EventAsset?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {
                            notifyDataSetChanged()
                        }

                        override fun onFailure(errorMessage: String?) {
                        }
                    })
                } else {
                    EventManager.instance.likeAsset(event, asset, object : CompletionListenerTwoResponse<Any?,Any?>{
                        override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                            notifyDataSetChanged()
                        }

                        override fun onFailure(errorMessage: String?) {
                        }
                    })
                }
            }

            // Set the comment button click handler
            holder.commentButton.setOnClickListener {
                // The context must be a BaseActivity for this cast to succeed. Result code 256 is
                // what the activity receives when the comment screen returns.
                context?.let {
                    (it as BaseActivity)?.startActivityForResult(CreateCommentActivity.getIntent(context,event, asset),
                        256)
                }
            }
        } else {
            // Reached when an overlay is visible, so state, selection and lock overlays hide the
            // like and comment controls.
            holder.likeCommentContainer.visibility = View.GONE
        }
    }

    /**
     * The caller's list is sorted in place by createdAt for the two date options; any other sort
     * option keeps the caller's order.
     */
    fun updateAssetList(newList: ArrayList<EventAsset>, sort: Enums.SortOption) {
        val assetList = this.assetList

        if (assetList != null) {
            if (!newList.isEmpty()) {
                // Sort the list by the most recent if required, before the diff, so the diff
                // describes the order the adapter will hold. As below, the caller's list is sorted.
                if (sort == Enums.SortOption.NewToOld) {
                    newList.sortByDescending { it.createdAt }
                } else if (sort == Enums.SortOption.OldToNew) {
                    newList.sortBy { it.createdAt }
                }

                val diffCallback = AssetDiffCallback(assetList, newList)
                // Move detection is off, so a reordered asset is dispatched as a removal plus an
                // insertion. The diff is calculated before the list is cleared, while it still
                // holds the old items.
                val diffResult = DiffUtil.calculateDiff(diffCallback, false)
                // The new contents are copied into the adapter's own list before the updates are
                // dispatched, so any bind the dispatch triggers reads the new items.
                assetList.clear()
                assetList.addAll(newList)

                diffResult.dispatchUpdatesTo(this)
            } else {
                // An empty list skips the diff: the list is emptied and everything is redrawn.
                assetList.clear()
                this.notifyDataSetChanged()
            }
        } else {
            // Here the caller's list itself is adopted, so the sorting below and later like
            // updates change the caller's object.
            this.assetList = newList

            // Sort the list by the most recent if required
            if (sort == Enums.SortOption.NewToOld) {
                newList.sortByDescending { it.createdAt }
            } else if (sort == Enums.SortOption.OldToNew) {
                newList.sortBy { it.createdAt }
            }

            this.notifyDataSetChanged()
        }
    }

    /**
     * A full rebind is needed, because every cell changes its height, its overlays and its
     * like/comment visibility.
     */
    fun enableMultiSelectMode() {
        isMultiSelectMode = true
        notifyDataSetChanged()
    }

    fun disableMultiSelectMode() {
        isMultiSelectMode = false

        if (detailActivity is EventDetailViewActivity) {
            val activity = detailActivity as EventDetailViewActivity
            val assetZipList = activity.assetZipList

            // The activity's selection is cleared so that the next multi-select session starts
            // empty. The rebind then removes the selection overlays.
            assetZipList?.clear()
        }

        notifyDataSetChanged()
    }
}
