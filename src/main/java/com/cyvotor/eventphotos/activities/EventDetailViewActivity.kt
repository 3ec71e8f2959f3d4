/*
 * Shows one event's photo stream: a GalleryFragment holding the asset list, bottom action buttons,
 * and two banners that are never shown together. onCreate reads the Event from the intent,
 * installs the gallery fragment as the callback and wires the buttons. onResume attaches Firestore
 * listeners for the user's event settings, the event's assets and the event document, and onPause
 * removes them. Uploads first pass PermissionManager.canUploadAsset and then go through
 * CameraManager. Each asset or event change re-runs configureFreeLimitStreamBanner, which picks
 * either the free-stream limit banner or the remotely configured stream banner.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.extensions.RobotoBoldTextView
import com.cyvotor.eventphotos.extensions.RobotoRegularTextView
import com.cyvotor.eventphotos.fragments.GalleryFragment
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.CameraManagerResponse
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.PermissionManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserSettings
import com.cyvotor.eventphotos.models.KithBannerConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import it.sephiroth.android.library.tooltip.Tooltip
import java.io.File
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EventDetailViewActivity : BaseActivity(), Tooltip.Callback {

    companion object {
        /**
         * Stores the event under the "EVENT" key. onCreate reads it back and casts it straight to
         * a non-null Event, so a null event here makes that cast throw when the activity starts.
         */
        fun getIntent(context: Context?, event: Event?): Intent {
            val intent = Intent(context, EventDetailViewActivity::class.java)
            intent.putExtra("EVENT", event)
            return intent
        }
        private const val FACEBOOK_PICK = 878
        private const val STORE = 3 * 641
        private const val PRINT = 3 * 5 * 29
        /**
         * Request code for launching FreeLimitPromptActivity, used by the limit banner tap and by
         * the PaymentRequired branch of both upload paths.
         */
        const val UPGRADE = 4556

    }

    private var eventListener: ListenerRegistration? = null
    /**
     * Registration for the current assets query. It is replaced on every settings snapshot and
     * removed in onPause.
     */
    internal var assetsListener: ListenerRegistration? = null
    /**
     * Set to the GalleryFragment in switchToGallery, which onCreate calls before bindButtons, so
     * it is non-null once buttons can be tapped.
     */
    private var callback: EventDetailCallback? = null
    /**
     * Rebuilt from scratch on every assets snapshot. Its size drives the free-limit banner and,
     * together with pendingList, the upload permission count.
     */
    var assetList = ArrayList<EventAsset>()
    /**
     * Sent as the asset list of the Archive job when the zip button is tapped. When it is empty,
     * no job is created.
     */
    var assetZipList = ArrayList<EventAsset>()
    /**
     * An entry is removed once an assets snapshot contains a document with the same assetId.
     */
    var pendingList = ArrayList<EventAsset>()

    /**
     * Implemented by the fragment that switchToGallery installs. In this class onEventUpdated
     * fires after each event document snapshot, and onJobProccessed reports the outcome of a zip
     * archive request.
     */
    interface EventDetailCallback {
        fun onAssetAdded(asset: EventAsset)
        fun onEventUpdated(event: Event)
        fun onJobProccessed(isSuccess: Boolean)
    }

    override fun getClassName(): String {
        return this.javaClass.simpleName
    }

    /**
     * Looks views up with findViewById, so it has to run after setContentView. onCreate calls it
     * last.
     */
    private fun bindButtons() {
        val membersButton = findViewById<Button>(R.id.membersButton)
        membersButton.setOnClickListener {
            this.switchToMembers()
        }

        val photoButton = findViewById<Button>(R.id.photoButton)
        photoButton.setOnClickListener {
            this.takePicture()
        }

        val addButton = findViewById<Button>(R.id.addButton)
        addButton.setOnClickListener {
            this.selectPhoto()
        }

        val infoButton = findViewById<Button>(R.id.infoButton)
        infoButton.setOnClickListener {
            this.switchToSettings()
        }

        val closeBannerButton = findViewById<ImageView>(R.id.bannerCloseImageView)
        // Only hides the container. The show counter kept in processConfig is left unchanged.
        closeBannerButton.setOnClickListener {
            val container = findViewById<FrameLayout>(R.id.bannerContainer)
            container.visibility = View.GONE
        }

        val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)
        bannerContainer.setOnClickListener {
            // The non-null assertion throws if no Firebase user is signed in when the banner is
            // tapped.
            val user = FirebaseAuth.getInstance().currentUser!!

            // Anonymous Firebase users get the anonymous banner config and everyone else gets the
            // regular one. Unlike configureStreamBannerView, this choice does not check ownership.
            val config: KithBannerConfig? = if (user.isAnonymous) {
                ConfigManager.getInstance().anonymousStreamBannerConfig
            } else {
                ConfigManager.getInstance().streamBannerConfig
            }

            // Only clickable configs react. A bannerAction that matches neither Feedback nor
            // CreateAccount does nothing.
            if (config != null && config.isClickable) {

                if (config.bannerAction != null && config.bannerAction == Enums.StreamBannerAction.Feedback.value) {
                    GeneralHelper.sendFeedbackEmail(this)
                } else if (config.bannerAction != null && config.bannerAction == Enums.StreamBannerAction.CreateAccount.value) {
                    val intent = Intent(this, RegisterActivity::class.java)
                    startActivity(intent)
                }
            }
        }

        val streamLimitBannerContainer = findViewById<FrameLayout>(R.id.streamLimitBannerContainer)
        streamLimitBannerContainer.setOnClickListener {

            // Anonymous accounts get the account prompt instead of the upgrade screen.
            if (AccountManager.getInstance().isAnonymousAccount) {
                GeneralHelper.showAccountRequiredPrompt(this)
                return@setOnClickListener
            }

            startActivityForResult(FreeLimitPromptActivity.getIntent(this, event), UPGRADE)
        }

        val zipButton = findViewById<ImageButton>(R.id.zipButton)
        zipButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The checks run in order: an anonymous account first, then the event role from
                // mySettings. A Viewer gets a message and an Anonymous role gets the account
                // prompt. While mySettings is still null, the role checks are skipped.
                if (AccountManager.getInstance().isAnonymousAccount) {
                    displayAccountRequiredPrompt()
                    return
                }

                val setting = mySettings
                if (setting != null) {
                    if (setting.role == Enums.EventUserRole.Viewer.value) {
                        showMessage(getString(R.string.viewer_permission_limit))
                        return
                    } else if (setting.role == Enums.EventUserRole.Anonymous.value) {
                        displayAccountRequiredPrompt()
                        return
                    }
                }

                if (assetZipList.size != 0) {
                    val message = getString(R.string.creating_request)
                    showProgress(message)
                    // A progress indicator stays up until one of the two callbacks hides it. Both
                    // callbacks then report the result to the fragment through onJobProccessed.
                    EventManager.getInstance().createJobforEvent(event, Enums.JobType.Archive, assetZipList, null, object : CompletionListenerTwoResponse<Any?, Any?> {
                        override fun onResponse(fileCount: Any?, totalSize: Any?) {
                            hideProgress()
                            showMessage(getString(R.string.archive_job_created))
                            callback.let { it -> it?.onJobProccessed(true) }
                        }

                        override fun onFailure(errorMessage: String?) {
                            hideProgress()
                            showMessage(errorMessage)
                            callback.let { it -> it?.onJobProccessed(false) }
                        }
                    })
                } else {
                    showMessage(getString(R.string.no_job_assets))
                    // No request is sent. The fragment is told the job failed so it can leave its
                    // zip selection state.
                    callback!!.onJobProccessed(false)
                }
            }
        })
    }

    /**
     * The order matters. The layout must be set before any view lookup, and event must be assigned
     * before switchToGallery because the fragment is built from it. Both banners and the zip bar
     * start hidden; configureFreeLimitStreamBanner in onResume decides what becomes visible.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detailview)
        setupToolbar()
        setupBackButton()
        this.title = null
        // Throws if the extra is missing or is not an Event.
        event = intent.getSerializableExtra("EVENT") as Event
        this.switchToGallery()

        val zipContainer = findViewById<LinearLayout>(R.id.bottomNavigationBarZip)
        zipContainer.visibility = View.GONE

        val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
        hintContainer.visibility = View.GONE

        val limitContainer = findViewById<FrameLayout>(R.id.streamLimitBannerContainer)
        limitContainer.visibility = View.GONE

        // The last-viewed timestamp is only written when a current user exists, and its completion
        // result is ignored.
        val userId = AccountManager.getInstance().currentUser?.userId
        if (userId != null) {
            EventManager.getInstance().updateUserLastViewedAt(event, userId, object : CompletionListener {
                override fun onComplete(isSuccess: Boolean) {

                }
            })
        }

        bindButtons()
    }

    override fun onResume() {
        super.onResume()
        // The asset query is built from mySettings, so it is only attached once a settings
        // snapshot exists. Each settings update replaces the query with one for the latest
        // settings.
        this.mySettingsListener = EventManager.getInstance().configureListenerForEventSettings(event, AccountManager.getInstance().currentUser?.userId, object : EventListener<DocumentSnapshot> {
            override fun onEvent(documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    mySettings = documentSnapshot.toObject(EventUserSettings::class.java)
                    // Drops the previous assets registration so that only one assets query listens
                    // at a time.
                    assetsListener?.remove()
                    val query = EventManager.getInstance().getQueryForEventPhotos(event, mySettings, null, AccountManager.getInstance().isAnonymousAccount)
                    assetsListener = query?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(queryDocumentSnapshots: QuerySnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
                            // The list is cleared before it is refilled, so it mirrors the latest
                            // snapshot exactly. A snapshot delivered as null together with an
                            // error leaves it empty.
                            assetList.clear()
                            if (queryDocumentSnapshots != null) {
                                for (document in queryDocumentSnapshots!!) {
                                    try {
                                        val asset = document.toObject<EventAsset>(EventAsset::class.java)
                                        asset.assetId = document.id
                                        assetList.add(asset)

                                        // Runs once per document, so the banner is re-evaluated as
                                        // the list grows. A snapshot of 3 documents runs it with
                                        // sizes 1, 2 and 3, and the last call sees the full count.
                                        configureFreeLimitStreamBanner()

                                        //Remove from pending
                                        if (pendingList.isNotEmpty()) {
                                            // Matches by assetId and removes only the first
                                            // pending entry found.
                                            var localAsset: EventAsset? = null
                                            for (a in pendingList) {
                                                if (a.assetId == asset.assetId) {
                                                    localAsset = a
                                                    break
                                                }
                                            }
                                            if (localAsset != null) {
                                                pendingList.remove(localAsset)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // A document that fails to convert is skipped, and the
                                        // remaining documents are still added.
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    })
                }
            }
        })

        this.eventListener = EventManager.getInstance().configureListenerForEvent(event, object : EventListener<DocumentSnapshot> {
            override fun onEvent(documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
                if (documentSnapshot != null && documentSnapshot!!.exists()) {
                    // Keeps the free flag of the event held before this snapshot, so a change can
                    // be detected after the event is replaced.
                    val isFree = event!!.isFree
                    event = documentSnapshot.toObject(Event::class.java)
                    if (event != null) {
                        // The document id and the "location" GeoPoint are copied in by hand after
                        // toObject, so the event's eventId and geoPoint come from here.
                        event!!.eventId = documentSnapshot.id
                        if (documentSnapshot.contains("location")) {
                            event!!.geoPoint = documentSnapshot.getGeoPoint("location")
                        }
                        // The banner is only re-evaluated when the free status flips, for example
                        // after an upgrade.
                        if (isFree != event!!.isFree) {
                            configureFreeLimitStreamBanner()
                        }
                        if (callback != null) {
                            callback!!.onEventUpdated(this@EventDetailViewActivity.event!!)
                        }
                        // A deleted event closes the screen, but only after the fragment has been
                        // given the updated event.
                        if (event!!.state == Enums.EventState.Deleted.value) {
                            finish()
                        }
                    }
                }
            }
        })

        // The tooltip walk-through starts either when showStreamTooltips is true or on the first
        // launch. FIRST_LAUNCH is cleared here, so later resumes skip it unless showStreamTooltips
        // is set. Tooltip id 1 is the first step of the chain continued in onTooltipClose.
        if (SettingsHelper.getBoolean(this, "showStreamTooltips", false) || SettingsHelper.getBoolean(this, "FIRST_LAUNCH", true)) {
            SettingsHelper.setBoolean(this, "FIRST_LAUNCH", false)
            val message = getString(R.string.welcome_first_event)
            val anchor = findViewById<Button>(R.id.photoButton)
            GeneralHelper.showToolTip(this, message, anchor, Tooltip.Gravity.TOP, 1, this)
        }

        // Evaluated right away with whatever assetList already holds, since onPause does not clear
        // it. The snapshot listeners refresh it afterwards.
        configureFreeLimitStreamBanner()
    }

    /**
     * Removes all three Firestore registrations. onResume creates new ones, so listeners run only
     * while the activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (mySettingsListener != null) {
            mySettingsListener!!.remove()
        }
        if (eventListener != null) {
            eventListener!!.remove()
        }
        assetsListener?.remove()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        if (id == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CameraManager sees every result first, which is how picker and camera results reach it.
        // The PICK_IMAGE and REQUEST_TAKE_PHOTO branches add nothing here.
        CameraManager.onActivityResult(this, requestCode, resultCode, data)

        if (requestCode == CameraManager.PICK_IMAGE) {

        } else if (requestCode == CameraManager.REQUEST_TAKE_PHOTO) {

        } else if (requestCode == Constants.IMAGE_DETAIL_REQUESTCODE) {
            // The request code used when opening ImageDetailActivity from onEvent.
            if (data != null) {
                // Replaces event with the entry in EventManager.myEvents that has the same
                // eventId. If there is no match, event is left as it was. The refresh below then
                // uses the replaced object.
                val eventId = event?.eventId
                for (s in EventManager.getInstance().myEvents) {
                    if (s.eventId == eventId) {
                        event = s
                        break
                    }
                }
                val needUpdate = data.getBooleanExtra("NEED_UPDATE", false)
                if (needUpdate) {
                    EventManager.getInstance().refreshEvent(event)
                }
                // "back" rebuilds the gallery with a new fragment holding the current event, and
                // "LEAVE" closes this screen.
                val back = data.getBooleanExtra("back", false)
                if (back) {
                    this.switchToGallery()
                }

                val leave = data.getBooleanExtra("LEAVE", false)
                if (leave) {
                    this.finish()
                }
            }
        }
    }

    /**
     * Permission results go only to CameraManager. The superclass implementation is not called.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        CameraManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Each call builds a new fragment from the current event and replaces the container contents
     * under the "GALLERY" tag. The fragment is passed to callback, so it must implement
     * EventDetailCallback.
     */
    private fun switchToGallery() {
        val fragment = GalleryFragment.newInstance(event)
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.framentContainer, fragment, "GALLERY")
        ft.commit()
        this.setTitleImage(R.drawable.title_stream, 140)
        this.callback = fragment
    }

    private fun switchToMembers() {
        // mySettings is passed as it stands, which is null before the first settings snapshot
        // arrives.
        val intent = ContainerActivity.startMembersFragmentIntent(this, event, mySettings)
        startActivity(intent)
    }

    private fun switchToSettings() {
        val intent = ContainerActivity.startSettingsFragmentIntent(this, event)
        startActivity(intent)
    }

    /**
     * The count checked is loaded plus pending assets. For example, 10 assets in assetList and 2
     * pending give 12. Only the Allowed result opens a picker; each other result gets its own
     * prompt, screen or message.
     */
    fun selectPhoto() {
        PermissionManager.getInstance().canUploadAsset(event, assetList.size + pendingList.size, AccountManager.getInstance().currentUser, mySettings, AccountManager.getInstance().isAnonymousAccount) { result, message, count ->

            if (result == Enums.PermissionResult.Allowed) {
                val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
                arrayAdapter.add(getString(R.string.gallery))
                arrayAdapter.add(getString(R.string.video))

                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.choose))

                builder.setNegativeButton(
                        "cancel"
                ) { dialog, which -> dialog.dismiss() }

                // The index matches the adapter order: 0 is the gallery image picker, which gets
                // the count from the permission check, and 1 is the video picker.
                builder.setAdapter(arrayAdapter) { dialog, which ->
                    if (which == 0) {
                        CameraManager.pickImage(this, count, object : CameraManagerResponse {
                            override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                                uploadIfSuccess(callback, success, file)
                            }

                            override fun onCameraImagePickerSelected() {

                            }

                            override fun onGalleryImagePickerSelected() {

                            }

                            override fun onGalleryVideoPickerSelected() {

                            }
                        })

                    } else if (which == 1) {
                        CameraManager.pickVideo(this, object : CameraManagerResponse {
                            override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                                uploadVideoIfSuccess(callback, success, file)
                            }

                            override fun onCameraImagePickerSelected() {

                            }

                            override fun onGalleryImagePickerSelected() {

                            }

                            override fun onGalleryVideoPickerSelected() {

                            }
                        })
                    }
                }
                builder.show()
            } else if (result == Enums.PermissionResult.AccountRequired) {
                displayAccountRequiredPrompt()
            } else if (result == Enums.PermissionResult.AnonymousLimitReached) {
                displayAnonymousLimitPrompt()
            } else if (result == Enums.PermissionResult.PaymentRequired) {
                startActivityForResult(FreeLimitPromptActivity.getIntent(this, event), UPGRADE)
            } else if (result == Enums.PermissionResult.StreamLimitReached) {

                // StreamLimitReached files an UpgradeRequest job with no assets. The message is
                // shown immediately and does not wait for the job callbacks.
                EventManager.getInstance().createJobforEvent(event, Enums.JobType.UpgradeRequest, null, null, object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(fileCount: Any?, totalSize: Any?) {
                        hideProgress()
                    }

                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                    }
                })
                showMessage(message)

            } else {
                showMessage(message);
            }
        }
    }

    /**
     * Uses the same permission gate and count as selectPhoto. The isVideo flag in the camera
     * response chooses between the video and image upload helpers.
     */
    fun takePicture() {
        PermissionManager.getInstance().canUploadAsset(event, assetList.size + pendingList.size, AccountManager.getInstance().currentUser, mySettings, AccountManager.getInstance().isAnonymousAccount) { result, message, count ->

            if (result == Enums.PermissionResult.Allowed) {
                CameraManager.requestCamera(this, false, object : CameraManagerResponse {
                    override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                        if (isVideo) {
                            uploadVideoIfSuccess(callback, success, file)
                        } else {
                            uploadIfSuccess(callback, success, file)
                        }
                    }

                    override fun onCameraImagePickerSelected() {

                    }

                    override fun onGalleryImagePickerSelected() {

                    }

                    override fun onGalleryVideoPickerSelected() {

                    }

                })
            } else if (result == Enums.PermissionResult.AccountRequired) {
                displayAccountRequiredPrompt()
            } else if (result == Enums.PermissionResult.AnonymousLimitReached) {
                displayAnonymousLimitPrompt()
            } else if (result == Enums.PermissionResult.PaymentRequired) {
                startActivityForResult(FreeLimitPromptActivity.getIntent(this, event), UPGRADE)
            } else if (result == Enums.PermissionResult.StreamLimitReached) {

                // In this path StreamLimitReached files an Archive job with no asset list, and the
                // message is again shown without waiting.
                EventManager.getInstance().createJobforEvent(event, Enums.JobType.Archive, null, null, object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(fileCount: Any?, totalSize: Any?) {
                        hideProgress()
                    }

                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                    }
                })
                showMessage(message)

            } else {
                showMessage(message);
            }
        }
    }

    /**
     * Called by EventBus on the main thread. START_IMAGE_DETAIL expects an EventAsset payload, and
     * the cast throws for anything else. The detail screen's result comes back through
     * IMAGE_DETAIL_REQUESTCODE in onActivityResult. CONFIG_MANAGER_INITIALIZED re-runs the banner
     * logic now that config values can be read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UIEvents) {
        if (event.event == UIEvents.Event.START_IMAGE_DETAIL) {
            val asset = event.payLoad as EventAsset
            val intent = ImageDetailActivity.getIntent(this, this.event, null, asset, true)
            this.startActivityForResult(intent, Constants.IMAGE_DETAIL_REQUESTCODE)
        } else if (event.event == UIEvents.Event.CONFIG_MANAGER_INITIALIZED) {
            this.configureFreeLimitStreamBanner()
        }
    }

    /**
     * Swaps the normal bottom bar for the zip bar. hideZipBottomMenu swaps them back, so exactly
     * one of the two is visible after either call.
     */
    fun showZipBottomMenu() {
        val zipContainer = findViewById<LinearLayout>(R.id.bottomNavigationBarZip)
        zipContainer.visibility = View.VISIBLE
        val bottomContainer = findViewById<ConstraintLayout>(R.id.bottomNavigationBar)
        bottomContainer.visibility = View.GONE
    }

    fun hideZipBottomMenu() {
        val zipContainer = findViewById<LinearLayout>(R.id.bottomNavigationBarZip)
        zipContainer.visibility = View.GONE
        val bottomContainer = findViewById<ConstraintLayout>(R.id.bottomNavigationBar)
        bottomContainer.visibility = View.VISIBLE
    }

    /**
     * Sets the toolbar title image and its width in dp. The dp value is converted to pixels by
     * GeneralHelper.dpToPixels and then truncated by toInt.
     */
    private fun setTitleImage(resource: Int, dps: Int) {
        val title = findViewById<ImageView>(R.id.titleImage)
        title.setImageResource(resource)

        val params = title.layoutParams
        params.width = GeneralHelper.dpToPixels(this, dps.toFloat()).toInt()
        title.layoutParams = params
    }

    override fun onTooltipShown(tooltipView: Tooltip.TooltipView) {}

    override fun onTooltipHidden(tooltipView: Tooltip.TooltipView) {}

    /**
     * Tooltip ids chain the walk-through. Closing 1 points at the members button as id 2, closing
     * 2 points at the add button as id 3, and closing 3 points at the info button as id 4. No
     * branch handles id 4, so the chain ends there.
     */
    override fun onTooltipClose(tooltipView: Tooltip.TooltipView, fromUser: Boolean, containsTouch: Boolean) {
        if (tooltipView.tooltipId == 1) {
            val context = this
            val anchor = findViewById<Button>(R.id.membersButton)
            val message = getString(R.string.add_members)
            GeneralHelper.showToolTip(context, message, anchor, Tooltip.Gravity.TOP, 2, this)
        } else if (tooltipView.tooltipId == 2) {
            val context = this
            val anchor = findViewById<Button>(R.id.addButton)
            val message = getString(R.string.welcome_first_event)
            GeneralHelper.showToolTip(context, message, anchor, Tooltip.Gravity.TOP, 3, this)
        } else if (tooltipView.tooltipId == 3) {
            val context = this
            val anchor = findViewById<Button>(R.id.infoButton)
            val message = getString(R.string.customize_event)
            GeneralHelper.showToolTip(context, message, anchor, Tooltip.Gravity.TOP, 4, this)
        }
    }

    override fun onTooltipFailed(tooltipView: Tooltip.TooltipView) { }

    /**
     * Hides the limit banner first, then picks a config. An anonymous Firebase user who does not
     * own the event gets the anonymous config, but only when ConfigManager allows it. Everyone
     * else gets the stream config, unless it requires an account and AccountManager reports an
     * anonymous account. When no config is chosen, or its show flag is false, the hint banner is
     * hidden.
     */
    private fun configureStreamBannerView() {

        val limitContainer = findViewById<FrameLayout>(R.id.streamLimitBannerContainer)
        limitContainer.visibility = View.GONE

        var config: KithBannerConfig? = null
        var shouldShow = false

        val isOwner = event?.isOwner ?: false

        // The non-null assertion throws when no Firebase user is signed in.
        val user = FirebaseAuth.getInstance().currentUser!!

        if (user.isAnonymous && ConfigManager.getInstance().shouldShowAnonymousStreamBanner() && !isOwner) {
            config = ConfigManager.getInstance().anonymousStreamBannerConfig
            shouldShow = ConfigManager.getInstance().showAnonymousStreamBanner()
        } else {
            val streamConfig = ConfigManager.getInstance().streamBannerConfig

            if (streamConfig != null) {
                if (!streamConfig!!.isAccountRequired) {
                    config = ConfigManager.getInstance().streamBannerConfig
                    shouldShow = ConfigManager.getInstance().showStreamBanner()
                }  else if (!AccountManager.getInstance().isAnonymousAccount) {
                    config = ConfigManager.getInstance().streamBannerConfig
                    shouldShow = ConfigManager.getInstance().showStreamBanner()
                }
            }
        }

        if (config != null && shouldShow) {
            processConfig(config)
        } else {
            val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
            hintContainer.visibility = View.GONE
        }

    }

    /**
     * Applies only to owners of free events. With a limit of 50, a min threshold of 20 and an
     * almost-full threshold of 10, percentAlertCount is 10 and almostFullThreshold is 5. That
     * gives "almost full" for 46 to 49 assets, "upgrade" for 40 to 45 and "full" for 50 or more.
     * Lower counts fall through to the regular banner.
     */
    internal fun configureFreeLimitStreamBanner() {
        val freeStreamUploadLimit = ConfigManager.getInstance().maxUploadsPerFreeStream
        val alertThreshold = (ConfigManager.getInstance().maxUploadsPerFreePercentMinThreshold) / 100.0
        // A missing almost-full percentage becomes 0.0. That makes the first branch require a size
        // below the limit and also above it, so that branch never matches.
        val percentAlmostFullAlertThreshold = (ConfigManager.getInstance().maxUploadsPerFreePercentAlmostFullThreshold)?.let { it / 100.0 } ?: 0.0

        val event = this.event

        if (event != null ) {
            if (event.isOwner && event.isFree) {

                // The limit is asserted non-null, so a missing maxUploadsPerFreeStream throws for
                // owners of free events.
                val percentAlertCount = freeStreamUploadLimit!!.toDouble() * alertThreshold
                val almostFullThreshold = freeStreamUploadLimit!! * percentAlmostFullAlertThreshold

                if ((assetList.size.toLong() < freeStreamUploadLimit!!) && (assetList.size > (freeStreamUploadLimit!! - almostFullThreshold))) {

                    val description = findViewById<RobotoRegularTextView>(R.id.freeStreamDescriptionTextView)
                    description.text = getString(R.string.free_stream_almost_full)
                    this.showStreamLimitBanner()

                } else if (assetList.size < freeStreamUploadLimit!! && assetList.size >= freeStreamUploadLimit!! - percentAlertCount) {

                    val description = findViewById<RobotoRegularTextView>(R.id.freeStreamDescriptionTextView)
                    description.text = getString(R.string.upgrade_free_stream)
                    this.showStreamLimitBanner()

                } else if (assetList.size >= freeStreamUploadLimit) {

                    val description = findViewById<RobotoRegularTextView>(R.id.freeStreamDescriptionTextView)
                    description.text = getString(R.string.free_stream_full)
                    this.showStreamLimitBanner()

                } else {

                    configureStreamBannerView()
                }
            } else {
                configureStreamBannerView()
            }
        }
    }

    /**
     * Hides the configured hint banner, so the two banners are never visible together.
     */
    private fun showStreamLimitBanner() {
        val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
        hintContainer.visibility = View.GONE

        val limitContainer = findViewById<FrameLayout>(R.id.streamLimitBannerContainer)
        limitContainer.visibility = View.VISIBLE
    }

    /**
     * Fills the hint banner from the config, applies a per-messageKey display cap, and sets the
     * close button and background. It runs on every configureFreeLimitStreamBanner call that
     * reaches configureStreamBannerView, including once per asset document, and the counter
     * advances on each such call.
     */
    private fun processConfig(config: KithBannerConfig?) {
        if (config != null) {

            val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
            hintContainer.visibility = View.VISIBLE

            val title = findViewById<RobotoBoldTextView>(R.id.bannerTitleTextView)
            title.text = config.title

            val subTitle = findViewById<RobotoRegularTextView>(R.id.bannerSubTitleTextView)
            subTitle.text = config.subtitle

            // A showCount of 0, or none, skips the counter, so the banner is not capped by launches.
            if (config.showCount != null && config.showCount != 0) {
                val key = config.messageKey
                if (key != null) {
                    val launchCount = SettingsHelper.getInt(this, key, 0)

                    // With showCount 3, stored counts 0, 1 and 2 become 1, 2 and 3 while the
                    // banner stays visible. On the fourth call the count is 3, so the banner is
                    // hidden. A null messageKey applies no cap.
                    if (launchCount < config.showCount!!) {
                        SettingsHelper.setInt(this, key, launchCount + 1)
                    } else {
                        val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
                        hintContainer.visibility = View.GONE
                    }
                }
            }
            val closeButton = findViewById<ImageView>(R.id.bannerCloseImageView)
            // A non-dismissable config disables the close button but leaves it visible.
            closeButton.isEnabled = config.isDismissable

            // backgroundAlpha and backgroundColor are asserted non-null, so a config missing
            // either one throws here after the banner has already been made visible.
            val alpha = config.backgroundAlpha!!
            val color = config.backgroundColor
            val backgroundColor = GeneralHelper.hexStringToColor(color!!, alpha)

            val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)
            bannerContainer.setBackgroundColor(backgroundColor)

        } else {
            val hintContainer = findViewById<FrameLayout>(R.id.bannerContainer)
            hintContainer.visibility = View.GONE
        }
    }

}
