/*
 * Shows one event photo or video as a page in a pager. The asset comes from the fragment
 * arguments, is drawn with Glide into a zoomable view, and its poster name and date reach the host
 * through Callback only while the page is resumed. onViewCreated marks the view ready and calls
 * bindAsset, which loads the image, wires the action buttons, asks AccountManager for the poster
 * and EventManager for likes and comments, and then applies the slideshow and button flags from
 * the arguments. The likes and comments answers replace asset with the copy they return and redraw
 * the counts and the list. configureActionView picks which bottom bar shows from the asset state
 * and the user's role, and a TOGGLE_BUTTONS bus event flips that choice.
 */
package com.cyvotor.eventphotos.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.CreateCommentActivity
import com.cyvotor.eventphotos.activities.VideoPlayerActivity
import com.cyvotor.eventphotos.adapters.CommentAdapter
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.github.chrisbanes.photoview.PhotoView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImagePageFragment : BaseFragment() {

    /**
     * Host that shows the poster line and the date. It is fed by info and by onResume; while it is
     * null the values are still kept in info but appear nowhere.
     */
    var callback: Callback? = null

    /**
     * Set to the argument asset in bindAsset, then replaced by the returned copy whenever
     * refreshLikes or refreshComments gets an answer. The play button, the comment button and the
     * container checks read this field, so they see the latest copy.
     */
    internal var asset: EventAsset? = null
    /**
     * Read from the SETTINGS argument in bindAsset; when it is null, both container checks return
     * false.
     */
    internal var eventUserSettings: EventUserSettings? = null
    /**
     * Taken from the IS_SLIDESHOW argument and cleared by the first call to toggleButtons.
     */
    private var isSlideshow: Boolean = false
    /**
     * Whether the bottom bars should show. It starts from SHOWBUTTONS and each TOGGLE_BUTTONS
     * event flips it.
     */
    private var showButtons: Boolean = true
    /**
     * Gate for bindAsset. It stays false until onViewCreated, so a bindAsset call made before the
     * view exists returns at once instead of failing inside requireView.
     */
    private var isViewCreated = false
    /**
     * Last bitmap Glide delivered for this page; for a video this is the thumbnail. It stays null
     * until a load succeeds.
     */
    internal var shareBitmap: Bitmap? = null

    /**
     * Implemented by the host to show the poster and date, and also by info, which holds the
     * values until the page is resumed.
     */
    interface Callback {
        fun updateTitle(title: String)
        fun updateSubTitle(subtitle: String)
    }

    /**
     * The pager binds the pages beside the one in view too, so this page's poster and time are kept
     * here and reach the info line only while the page is in view (resumed), and again each time it
     * comes into view.
     */
    private val info = object : Callback {
        var title: String? = null
        var subtitle: String? = null
        override fun updateTitle(title: String) {
            this.title = title
            if (isResumed) callback?.updateTitle(title)
        }
        override fun updateSubTitle(subtitle: String) {
            this.subtitle = subtitle
            if (isResumed) callback?.updateSubTitle(subtitle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called and the more action never reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_image_page, container, false)
    }

    /**
     * Prepares the labels and the play button and hides the report panel. It then sets
     * isViewCreated before calling bindAsset, because bindAsset does nothing while that flag is
     * false.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set labels to all lower case
        val downloadTextView = requireView().findViewById<TextView>(R.id.downloadTextView)
        downloadTextView.text = downloadTextView.text.toString().toLowerCase()

        val deleteTextView = requireView().findViewById<TextView>(R.id.deleteTextView)
        deleteTextView.text = deleteTextView.text.toString().toLowerCase()

        // Hidden for every asset at this point; bindAsset shows it again only when the asset is a
        // video.
        requireView().findViewById<ImageView>(R.id.playImageView).visibility = View.GONE

        // The player opens only for a video asset. A tap before asset is set, or on a photo, does
        // nothing.
        requireView().findViewById<ImageView>(R.id.playImageView).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                asset?.let {
                    if(it.type == Enums.EventAssetType.Video.value) {
                        startActivity(VideoPlayerActivity.newIntent(activity, asset))
                    }
                }

            }

        })
        // hide the more details
        requireView().findViewById<LinearLayout>(R.id.reportContainerView).visibility = View.GONE

        // Missing arguments or a missing key give null here, and bindAsset then skips all of the
        // asset work but still applies the flags.
        val eventAsset = arguments?.get("EVENT_PHOTO") as EventAsset?
        isViewCreated = true
        bindAsset(eventAsset)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds the more action that onOptionsItemSelected uses to show or hide the report panel.
        inflater.inflate(R.menu.menu_more, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The more action flips the report panel between visible and gone and returns true to consume
     * the click; any other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_more -> {
                // toggle the more info option
                if (requireView().findViewById<LinearLayout>(R.id.reportContainerView).visibility == View.VISIBLE) {
                    requireView().findViewById<LinearLayout>(R.id.reportContainerView).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.reportContainerView).visibility = View.VISIBLE
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        info.title?.let { callback?.updateTitle(it) }
        info.subtitle?.let { callback?.updateSubTitle(it) }

        // Comments are fetched again each time the page is shown, not only when it is bound, so a
        // comment added in the meantime appears on return.
        refreshComments()
    }

    /**
     * Fills the page from an asset and then applies the argument flags. Everything inside the null
     * check needs a non-null asset, while the settings and flag handling after it also runs when
     * the asset is null. bindButtons runs before the remote requests because it loads event, which
     * both EventManager calls pass on. eventUserSettings is read before toggleButtons, which
     * depends on it.
     */
    fun bindAsset(eventPhoto: EventAsset?) {
        if (!isViewCreated) {
            return
        }

        if (eventPhoto != null) {

            asset = eventPhoto

            // update proper imageview depending on asset type

            if (eventPhoto.type == Enums.EventAssetType.Video.value) {

                // A video shows the play overlay and loads only its thumbnail into the photo view;
                // the play button starts the real player.
                requireView().findViewById<ImageView>(R.id.playImageView).visibility = View.VISIBLE
                val context = context
                if (context != null) {
                    // asBitmap makes the listener receive a Bitmap, which is kept in shareBitmap.
                    Glide.with(context)
                            .asBitmap()
                            .load(eventPhoto.thumbnailUrl)
                            .listener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide carry on with its own failure
                                    // handling. The spinner stays visible because only a
                                    // successful load hides it.
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: Bitmap?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    shareBitmap = resource

                                    // Update spinner, unless the pager has dropped this page's view
                                    val spinner = view?.findViewById<ProgressBar>(R.id.progressBar)
                                    spinner?.let {
                                        it.visibility = View.GONE
                                    }

                                    // Returning false lets Glide still place the bitmap into the
                                    // PhotoView; returning true would mark the result as handled
                                    // and leave the view empty.
                                    return false
                                }

                            })
                            .into(requireView().findViewById<PhotoView>(R.id.photoView))
                }
            } else {
                val context = context
                if (context != null) {
                    // A photo loads its full url rather than a thumbnail, with the same listener
                    // behaviour as the video branch.
                    Glide.with(context).asBitmap().load(eventPhoto.url)
                            .listener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: Bitmap?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    shareBitmap = resource

                                    // Update spinner, unless the pager has dropped this page's view
                                    val spinner = view?.findViewById<ProgressBar>(R.id.progressBar)
                                    spinner?.let {
                                        it.visibility = View.GONE
                                    }

                                    return false
                                }

                            })
                            .into(requireView().findViewById<PhotoView>(R.id.photoView))
                }
            }

            // Wires the buttons before the network calls below, so they respond while the poster,
            // likes and comments are still loading.
            bindButtons(eventPhoto)

            // The poster's name becomes the title. The !! makes creatorId a precondition: a null
            // id throws before any request is made.
            AccountManager.getInstance().getUserByID(
                    eventPhoto.creatorId!!,
                    object : CompletionListenerTwoResponse<Boolean, EventUser?> {

                        override fun onResponse(
                                responseOne: Boolean?,
                                responseTwo: EventUser?
                        ) {
                            // The answer can arrive after the page is gone. getString needs an
                            // attached fragment, so nothing is set while the fragment is being
                            // removed, is detached or has no activity.
                            if (!this@ImagePageFragment.isRemoving && !this@ImagePageFragment.isDetached && activity != null) {
                                if (responseTwo != null) {
                                    // Builds the posted_by string, then one space, then the user's
                                    // fullName.
                                    info.updateTitle(getString(R.string.posted_by) + " " + responseTwo.fullName)
                                } else {
                                    // A successful answer with no user gives the same
                                    // posted_unknown title as a failure.
                                    info.updateTitle(getString(R.string.posted_unknown))
                                }
                            }
                        }

                        override fun onFailure(errorMessage: String?) {
                            if (!this@ImagePageFragment.isRemoving && !this@ImagePageFragment.isDetached && activity != null) {
                                info.updateTitle(getString(R.string.posted_unknown))
                            }
                        }
                    }
            )

            // Both requests start from the current asset, and their answers replace it in whatever
            // order they arrive.
            refreshLikes()
            refreshComments()

            // update like and comment count
            requireView().findViewById<TextView>(R.id.likeCountTextView)?.text = eventPhoto.likeCount.toString()
            requireView().findViewById<TextView>(R.id.commentCountTextView)?.text = eventPhoto.commentCount.toString()

            // Goes through info, so the date reaches the host only if this page is resumed, and
            // otherwise waits for onResume.
            info.updateSubTitle(DateTimeHelper.stringFromEventDate(eventPhoto.createdAt))


            val commentRecyclerView = requireView().findViewById<RecyclerView>(R.id.commentRecyclerView)
            commentRecyclerView?.let {
                it.setHasFixedSize(true)
                val manager = LinearLayoutManager(context)
                // stackFromEnd fills the list from the bottom of the view.
                manager.setStackFromEnd(true)
                it.layoutManager = manager

                // Stays hidden until configureActionView or refreshComments finds at least one
                // comment.
                requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility = View.GONE
            }
        }



        // Read outside the asset check, so the settings and the flags below are applied even when
        // no asset was given. It must be set before toggleButtons runs, because both container
        // checks use it.
        eventUserSettings = arguments?.get("SETTINGS") as EventUserSettings?

            val isSlideshow = arguments?.getBoolean("IS_SLIDESHOW", false)

            // getBoolean with a default is null only when there are no arguments, so this block
            // runs whenever arguments exist, whether the flag is true or false. It clears
            // showButtons and hides the three bars, and SHOWBUTTONS below decides what reappears.
            isSlideshow?.let {
                this.isSlideshow = it

                this.showButtons = false

                requireView().findViewById<LinearLayout>(R.id.reportContainerView)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.moderationContainerView)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.likeCommentShareContainer)?.visibility = View.GONE
            }

            // bundle
            val show = arguments?.getBoolean("SHOWBUTTONS")
            // A missing key reads as false. For example, true goes to toggleButtons, which clears
            // isSlideshow and runs configureActionView, while false hides all four containers.
            show?.let {
                showButtons = it
                toggleButtons()
            }
        }

        /**
         * Attaches a listener object to each action button. Every listener is built with this
         * fragment, and all of them except like also get the asset. Each lookup is null-checked,
         * so a layout without a given button just skips it.
         */
        fun bindButtons(eventPhoto : EventAsset) {

            val photoView = requireView().findViewById<PhotoView>(R.id.photoView)
            photoView?.let {
                photoView.setOnClickListener(ToggleButtonsClickListener)
            }

            // Must be set before refreshLikes and refreshComments run in bindAsset, since both
            // pass event to EventManager, and the comment intent below uses it too.
            event = arguments?.get("EVENT") as Event?

            eventPhoto.getState()

            // Each listener keeps eventPhoto as it was passed here, not the asset field, so it
            // holds the bound copy even after refreshLikes or refreshComments replaces asset.
            val approveButton =  requireView().findViewById<ImageButton>(R.id.approveButton)
            approveButton?.let {
                approveButton.setOnClickListener(ApproveClickListener(this, eventPhoto))
            }

            val denyButton =  requireView().findViewById<ImageButton>(R.id.denyButton)
            denyButton?.let {
                denyButton.setOnClickListener(DenyClickListener(this, eventPhoto))
            }

            val flagButton = requireView().findViewById<ImageButton>(R.id.flagButton)
            flagButton?.let {
                flagButton.setOnClickListener(FlagClickListener(this, eventPhoto))
            }

            val deleteButton =  requireView().findViewById<ImageButton>(R.id.deleteButton)
            deleteButton?.let {
                deleteButton.setOnClickListener(DeleteClickListener(this, eventPhoto))
            }

            val downloadButton = requireView().findViewById<ImageButton>(R.id.downloadButton)
            downloadButton?.let {
                downloadButton.setOnClickListener(DownloadClickListener(this, eventPhoto))
            }

            val shareButton = requireView().findViewById<ImageButton>(R.id.shareButton)
            shareButton?.let {
                shareButton.setOnClickListener(ShareClickListener(this, eventPhoto))
            }

            val lockButton = requireView().findViewById<ImageButton>(R.id.lockButton)
            lockButton?.let {
                lockButton.setOnClickListener(SharingToggleClickListener(this, eventPhoto))
            }

            val likeButton =requireView().findViewById<ImageButton>(R.id.likeButton)
            likeButton?.let {
                likeButton.setOnClickListener(LikeClickListener(this))
            }

            val commentButton =  requireView().findViewById<ImageButton>(R.id.commentButton)

            commentButton?.let {
                commentButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Request code 256 tags the result of the comment screen. The intent
                        // carries event and the current asset field, so it gets the latest copy.
                        startActivityForResult(
                                CreateCommentActivity.getIntent(context, event, asset),
                                256
                        )
                    }
                })
            }
        }

        /**
         * Runs on the main thread, as the view changes require. Each TOGGLE_BUTTONS event flips
         * showButtons, so two events in a row bring the bars back to where they were; all other
         * event kinds are ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: UIEvents) {
            if (event.event === UIEvents.Event.TOGGLE_BUTTONS) {
                showButtons = !showButtons
                toggleButtons()
            }
        }

        private fun toggleButtons() {
            if (isSlideshow) {
                // Any toggle ends slideshow mode for good, whichever way the bars go.
                isSlideshow = false
            }

            // Showing runs the full role and state checks; hiding clears every bar, including the
            // comment box.
            if (showButtons) {
                configureActionView()
            } else {
                requireView().findViewById<LinearLayout>(R.id.reportContainerView)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.moderationContainerView)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.likeCommentShareContainer).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility = View.GONE
            }
        }

        /**
         * Shows the moderation bar and the like/comment/share bar first, then narrows the choice.
         * For a moderated asset seen by an admin, only the moderation bar remains. Otherwise
         * moderation is hidden, and an approved asset shows comments only when there is at least
         * one. An asset that fits neither case keeps the like/comment/share bar set visible by the
         * first lines.
         */
        private fun configureActionView() {
            requireView().findViewById<LinearLayout>(R.id.moderationContainerView)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.likeCommentShareContainer)?.visibility = View.VISIBLE

            // For example, an Admin viewing a Flagged asset gets only the moderation bar, while a
            // non-admin viewing the same asset takes the else branch.
            if (shouldShowModerationContainer(asset, eventUserSettings)) {
                requireView().findViewById<LinearLayout>(R.id.moderationContainerView).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.reportContainerView)?.visibility = View.GONE

                // hide like, comment and share button container
                requireView().findViewById<LinearLayout>(R.id.likeCommentShareContainer).visibility = View.GONE

                // hide comment container
                requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.moderationContainerView)?.visibility = View.GONE
                // This check also recolors the buttons through processButtons, so colors are
                // refreshed only when the moderation bar is not chosen.
                if (shouldShowReportContainer(asset, eventUserSettings)) {
                    requireView().findViewById<LinearLayout>(R.id.likeCommentShareContainer).visibility = View.VISIBLE

                    asset?.let {
                        val comments = it.comments
                        // A null comment list leaves the container as it was; an empty list hides
                        // it.
                        if (comments != null) {
                            if (comments.size > 0) {
                                requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility = View.GONE
                            }
                        }

                    }
                }
            }
        }

        /**
         * True only for an Admin viewing an asset that needs approval, is flagged, or was denied.
         * A missing asset or missing settings count as false.
         */
        private fun shouldShowModerationContainer(
                eventPhoto: EventAsset?,
                eventSettings: EventUserSettings?
        ): Boolean {
            if (eventPhoto == null) {
                return false
            }

            if (eventSettings == null) {
                return false
            }

            val isAdmin = eventSettings.getRole() == Enums.EventUserRole.Admin.value
            val shouldShowModeration = eventPhoto.getState() == Enums.EventAssetState.NeedApproval.value ||
                    eventPhoto.getState() == Enums.EventAssetState.Flagged.value ||
                    eventPhoto.getState() == Enums.EventAssetState.ModeratedDenied.value

            return isAdmin && shouldShowModeration
        }

        /**
         * A missing asset or missing settings give false before any recoloring. Otherwise
         * processButtons runs first, and the result is true only for the Approved and
         * ModeratedApproved states.
         */
        private fun shouldShowReportContainer(
                eventPhoto: EventAsset?,
                eventSettings: EventUserSettings?
        ): Boolean {

            if (eventPhoto == null) {
                return false
            }

            if (eventSettings == null) {
                return false
            }

            processButtons(eventPhoto, eventSettings)
            return eventPhoto.getState() == Enums.EventAssetState.Approved.value ||
                    eventPhoto.getState() == Enums.EventAssetState.ModeratedApproved.value
        }

        /**
         * Recolors the actions in three passes, in a fixed order where each pass may overwrite the
         * last: share permission, then ownership, then the Anonymous role. White marks an action
         * as usable and uneditableTextColor marks it as not. For example, the poster of an asset
         * that does not allow sharing first gets grey download and share, then white ones from the
         * owner pass, and an Anonymous role greys them again at the end. Nothing changes when
         * currentUser is null.
         */
        internal fun processButtons(eventPhoto: EventAsset, eventSettings: EventUserSettings) {

            val eventUser = AccountManager.getInstance().currentUser

            if (eventUser != null) {
                // Ownership decides the delete and flag colors below and the lock tint in the
                // sharing branch.
                val isCurrentUser = eventUser.userId.equals(eventPhoto.creatorId)

                // isAllowShare picks the lock drawable and gives download and share their first
                // color.
                if (eventPhoto.isAllowShare) {

                    //
                    // SET COLORS OF BUTTONS ON ALLOW SHARE
                    //

                    requireView().findViewById<ImageButton>(R.id.lockButton)?.let {
                        it.setImageDrawable(
                                ContextCompat.getDrawable(
                                        requireContext(),
                                        R.drawable.unlocked_sharing_btn
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.downloadButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(requireContext(), android.R.color.white)
                        )
                    }

                    requireView().findViewById<TextView>(R.id.downloadTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(requireContext(), android.R.color.white)
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.shareButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(requireContext(), android.R.color.white)
                        )
                    }

                    if (isCurrentUser) {
                        // if current user allow to change allow share setting
                        requireView().findViewById<ImageButton>(R.id.lockButton)?.let {
                            it.setColorFilter(
                                    ContextCompat.getColor(
                                            requireContext(),
                                            android.R.color.white
                                    )
                            )
                        }
                    } else {
                        // if not current user
                        requireView().findViewById<ImageButton>(R.id.lockButton)?.let {
                            it.setColorFilter(
                                    ContextCompat.getColor(
                                            requireContext(),
                                            R.color.uneditableTextColor
                                    )
                            )
                        }
                    }

                } else {
                    //
                    // SET COLORS OF BUTTONS ON Not ALLOW SHARE
                    //

                    requireView().findViewById<ImageButton>(R.id.downloadButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.downloadTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.shareButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.lockButton)?.let {
                        it.setImageDrawable(
                                ContextCompat.getDrawable(
                                        requireContext(),
                                        R.drawable.lock_icon
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.lockButton)?.let {
                        // Opaque red tints the lock icon in the locked state, after the drawable
                        // above is swapped in.
                        it.setColorFilter(Color.RED)
                    }

                    requireView().findViewById<TextView>(R.id.lockTextView)?.let {
                        it.text = getString(R.string.locked)
                    }
                }

                // Owner pass: the poster's delete, download and share are drawn white, overriding
                // any grey from the share pass, and flag is greyed.
                if (isCurrentUser) {

                    //
                    // SET COLORS OF BUTTONS ON Current USER
                    //

                    requireView().findViewById<ImageButton>(R.id.deleteButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        android.R.color.white
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.downloadButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        android.R.color.white
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.downloadTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        android.R.color.white
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.shareButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        android.R.color.white
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.shareTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        android.R.color.white
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.flagButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.flagTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                } else {
                    //
                    // SET COLORS OF BUTTONS ON Not Current USER
                    //

                    requireView().findViewById<ImageButton>(R.id.deleteButton)?.let {
                        // Other users get grey delete and white flag; download and share keep the
                        // colors from the share pass.
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.deleteTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.uneditableTextColor)
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.flagButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(requireContext(), android.R.color.white)
                        )
                    }
                    requireView().findViewById<TextView>(R.id.flagTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(requireContext(), android.R.color.white)
                        )
                    }
                }

                // Anonymous runs last, so its grey for flag, download, share and delete wins over
                // both earlier passes for those buttons.
                if (eventSettings.getRole() == Enums.EventUserRole.Anonymous.value) {
                    requireView().findViewById<ImageButton>(R.id.flagButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.downloadButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.downloadTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<ImageButton>(R.id.shareButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }

                    requireView().findViewById<TextView>(R.id.shareTextView)?.let {
                        it.setTextColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }
                    requireView().findViewById<ImageButton>(R.id.deleteButton)?.let {
                        it.setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.uneditableTextColor
                                )
                        )
                    }
                }
            }
        }

        /**
         * Asks EventManager for the asset's likes. On an answer it stores the returned asset,
         * shows whether the signed-in user likes it, and counts the likes itself. A failure leaves
         * the current like state on screen.
         */
        internal fun refreshLikes() {
            EventManager.getInstance().getLikesForAsset(
                    event,
                    asset,
                    object : CompletionListenerTwoResponse<Boolean?, EventAsset?> {

                        override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {

                            // The pager may have dropped this page's view before the answer came.
                            if (view == null) return
                            // A null asset in the answer leaves the like display untouched.
                            if (responseTwo == null) {
                                return
                            }

                            // Later reads of asset, such as the comment button and the container
                            // checks, use this copy.
                            asset = responseTwo

                            val eventUser = AccountManager.getInstance().currentUser
                            // With no signed-in user, a null id is passed to doesUserLikeAsset.
                            val userId = eventUser?.getUserId()

                            // The liked state swaps in the selected icon, the liked label and a
                            // yellow label; the other branch restores the plain icon, the like
                            // label and white.
                            if (responseTwo.doesUserLikeAsset(userId)) {
                                requireView().findViewById<ImageButton>(R.id.likeButton)?.let {
                                    it.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                    requireContext(),
                                                    R.drawable.like_icon_selected
                                            )

                                    )
                                }

                                requireView().findViewById<TextView>(R.id.likeTextView)?.let {
                                    it.setText(getString(R.string.liked))
                                }

                                context?.let {
                                    requireView().findViewById<TextView>(R.id.likeTextView)?.let { it1 ->
                                        it1.setTextColor(
                                                ContextCompat.getColor(
                                                        it,
                                                        R.color.yellow_color_picker
                                                )
                                        )
                                    }
                                }
                            } else {
                                requireView().findViewById<ImageButton>(R.id.likeButton)?.let {
                                    it.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                    requireContext(),
                                                    R.drawable.like_icon
                                            )
                                    )
                                }

                                requireView().findViewById<TextView>(R.id.likeTextView)?.let {
                                    it.setText(getString(R.string.like))
                                }

                                context?.let {
                                    requireView().findViewById<TextView>(R.id.likeTextView)?.let { it1 ->
                                        it1.setTextColor(
                                                ContextCompat.getColor(
                                                        it,
                                                        android.R.color.white
                                                )
                                        )
                                    }
                                }
                            }

                            // Only entries whose state is Liked are counted. For example, three
                            // entries with states Liked, Liked and another state show 2.
                            var likes: Int = 0
                            for (like in responseTwo.getLikes()) {
                                if (like.state == Enums.EventUserLikeState.Liked.value) {
                                    likes++
                                }
                            }

                            // Overwrites the likeCount written in bindAsset with this tally.
                            requireView().findViewById<TextView>(R.id.likeCountTextView)?.let {
                                it.text = likes.toString()
                            }

                        }

                        // Failures are dropped without touching the view.
                        override fun onFailure(errorMessage: String?) {}
                    }


            )

        }

        /**
         * Fetches the comments for the asset and redraws the list; it runs from bindAsset and
         * again from every onResume. The box is hidden when the answer has no asset or the layout
         * has no list, and shown only for a non-empty comment list.
         */
        private fun refreshComments() {
            EventManager.getInstance().getCommentsForAsset(
                    event,
                    asset,
                    object : CompletionListenerTwoResponse<Boolean?, EventAsset?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: EventAsset?) {

                            // The pager may have dropped this page's view before the answer came.
                            if (view == null) return
                            // A null asset in the answer hides the comment box instead of keeping
                            // the old comments.
                            if (responseTwo == null) {
                                requireView().findViewById<FrameLayout>(R.id.commentContainer)?.let {
                                    requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility =
                                            View.GONE
                                }
                                return
                            }

                            // Replaces asset just as refreshLikes does, so whichever answer comes
                            // last decides the copy the page holds.
                            asset = responseTwo

                            val commentRecyclerView =
                                    requireView().findViewById<RecyclerView>(R.id.commentRecyclerView)

                            // without a list there is nothing to show in the comment container
                            if (commentRecyclerView == null) {
                                requireView().findViewById<FrameLayout>(R.id.commentContainer)?.let {
                                    requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility =
                                            View.GONE
                                }
                                return
                            }

                            commentRecyclerView.let {
                                // For example, two comments make the box visible and zero hide it,
                                // but the adapter is still set in both cases.
                                if (responseTwo.comments.size > 0) {
                                    requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility =
                                            View.VISIBLE
                                } else {
                                    requireView().findViewById<FrameLayout>(R.id.commentContainer).visibility =
                                            View.GONE
                                }

                                // A new adapter is built on every answer instead of updating the
                                // old one.
                                it.adapter = CommentAdapter(
                                        context,
                                        responseTwo.comments
                                )
                                // Moves the list to the first comment after the new adapter is
                                // set.
                                it.scrollToPosition(0)
                            }


                        }

                        // Errors are ignored and the list stays as it was.
                        override fun onFailure(errorMessage: String?) {}
                    }

            )
        }

        companion object {
            /**
             * Builds a page whose inputs all travel in the argument bundle, which Android keeps
             * when the fragment is re-created.
             */
            fun newInstance(
                    event: Event?,
                    eventAsset: EventAsset?,
                    settings: EventUserSettings?,
                    isSlideshow: Boolean,
                    showButtons: Boolean
            ): ImagePageFragment {
                // The keys must match the reads elsewhere: EVENT_PHOTO in onViewCreated, SETTINGS,
                // IS_SLIDESHOW and SHOWBUTTONS in bindAsset, and EVENT in bindButtons. Renaming
                // one here needs the same change there.
                val bundle = Bundle()
                bundle.putSerializable("EVENT_PHOTO", eventAsset)
                bundle.putBoolean("IS_SLIDESHOW", isSlideshow)
                bundle.putBoolean("SHOWBUTTONS", showButtons)
                bundle.putSerializable("EVENT", event)
                bundle.putSerializable("SETTINGS", settings)

                val fragment = ImagePageFragment()
                // Arguments are set before the fragment is added, so they are already in place
                // when onViewCreated reads them.
                fragment.setArguments(bundle)

                return fragment
            }
        }
    }
