/*
 * Runs the app's home screen: it hosts the event list, routes signed-out users to a welcome
 * screen, and starts uploads from camera captures, share intents and invite links. On each resume
 * it attaches three nested Firestore listeners: one on the current event, one on the user's
 * settings for that event, and one on the event's photos. The photos listener fills
 * primaryAssetList, and that list's size feeds the upload permission check. onPause removes all
 * three listeners. Config-driven parts (the home banner and the forced-upgrade prompt) run on
 * resume and again when the config reports it is initialized. Home tooltips show in a chain of
 * two, using tooltip ids 1 and 2.
 */
package com.cyvotor.eventphotos.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.DataEvents
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.extensions.RobotoBoldTextView
import com.cyvotor.eventphotos.extensions.RobotoRegularTextView
import com.cyvotor.eventphotos.fragments.EventListFragment
import com.cyvotor.eventphotos.fragments.PromptUserViewFragment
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
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import it.sephiroth.android.library.tooltip.Tooltip

import java.io.File
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), PromptUserViewFragment.PromptUserViewFragmentListener, Tooltip.Callback {
    /**
     * Registration for the innermost photo query listener. It is replaced each time the settings
     * listener fires and removed in onPause.
     */
    var assetsListener: ListenerRegistration? = null
    /**
     * Registration for the outer listener on the current event document; setupListeners overwrites
     * it on each call and onPause removes it.
     */
    private var eventListener: ListenerRegistration? = null
    /**
     * Makes a batch of uploads navigate only once. onResume resets it, and the first successful
     * upload in uploadUris sets it.
     */
    private var hasNavigated = false
    /**
     * Event id of the last dynamic link handled. bindView runs on every resume, so without this
     * the same link would be processed again each time.
     */
    var handledEventID = ""
    /**
     * Request code used when opening FreeLimitPromptActivity. Its result comes back through
     * onActivityResult, which hands it to CameraManager.
     */
    val UPGRADE = 4556
    /**
     * Mirror of the latest photo query snapshot. It is cleared and refilled on each snapshot, so
     * its size is the current asset count for the permission check.
     */
    private var primaryAssetList = ArrayList<EventAsset>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        setContentView(R.layout.activity_main)
        setupToolbar()
        // An event passed in the launching intent opens its detail screen on top of this activity,
        // while the list below is still set up.
        val event = intent.getSerializableExtra("NAVIGATE_EVENT") as Event?
        if (event != null) {
            val intent = EventDetailViewActivity.getIntent(this, event)
            startActivity(intent)
        }
        // The list fragment always shows every event type and replaces anything already in the
        // container.
        val eventsFragment = EventListFragment.newInstance(Enums.EventType.All)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.framentContainer, eventsFragment)
        transaction.commit()
        // Share intents are handled only here, once per creation, not on resume.
        handleShareIntent()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume so that a new upload batch can navigate again.
        hasNavigated = false
        // Templates are fetched only when none are cached yet. Success is announced on the event
        // bus rather than returned to this screen.
        if (EventManager.getInstance().templates.isEmpty()) {
            EventManager.getInstance().refreshTemplates(object : CompletionListener {
                override fun onComplete(success: Boolean) {
                    if (success) {
                        EventBus.getDefault().post(UIEvents(UIEvents.Event.TEMPLATE_PULLED))
                    }
                }
            })
        }
        val mAuth = FirebaseAuth.getInstance()
        val user = mAuth.currentUser
        // A Firebase user, anonymous or not, gets the full home screen. With no user, a flag is
        // stored and the welcome screen opens with NO_HISTORY, so it leaves no entry on the back
        // stack.
        if (user != null) {
            bindView()
            val showTooltips = SettingsHelper.getBoolean(this@MainActivity, "showMainTooltips", false)
            // Tooltips are opt-in through a stored flag, which defaults to false.
            if (showTooltips) displayHomeScreenToolTips()
        } else {
            SettingsHelper.setBoolean(this@MainActivity, "anonymousAccountOnboardedKey", true)
            val myIntent = Intent(this@MainActivity, WelcomeActivity::class.java)
            myIntent.flags = myIntent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
            this@MainActivity.startActivity(myIntent)
        }
        // Listeners, the upgrade check and the banner run on every resume, whichever branch was
        // taken above.
        setupListeners()
        checkForUpgradeRequired()
        configureHomeBannerView()
        // processIntent clears the intent once it has used it, so notification extras are acted on
        // only once.
        if (intent != null) {
            processIntent(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        if (eventListener != null) {
            // All three registrations are removed when the screen is paused, so no snapshot
            // callbacks arrive in the background. onResume attaches them again.
            eventListener!!.remove()
        }
        if (mySettingsListener != null) {
            mySettingsListener!!.remove()
        }
        if (assetsListener != null) {
            assetsListener!!.remove()
        }
    }

    private fun setupListeners() {
        // The listener chain is three levels deep. The event snapshot replaces `event`, which sets
        // up a settings listener. Each settings snapshot replaces `mySettings` and builds a new
        // photo query from both. Each inner registration is removed before it is recreated, so
        // only one of each is active.
        eventListener = EventManager.getInstance().configureListenerForEvent(event, object : EventListener<DocumentSnapshot> {
            override fun onEvent(documentSnapshot: DocumentSnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    event = documentSnapshot.toObject(Event::class.java)
                    if (event != null) {
                        // Firestore does not map the document id into the object, so it is copied
                        // in by hand; the location field is read separately as a GeoPoint.
                        event!!.eventId = documentSnapshot.id
                        if (documentSnapshot.contains("location")) {
                            event!!.geoPoint = documentSnapshot.getGeoPoint("location")
                        }
                        if (mySettingsListener != null) {
                            mySettingsListener!!.remove()
                        }
                        mySettingsListener = EventManager.getInstance().configureListenerForEventSettings(event, AccountManager.getInstance().currentUser?.userId, object : EventListener<DocumentSnapshot> {
                            override fun onEvent(documentSnapshot1: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                                if (documentSnapshot1 != null && documentSnapshot1.exists()) {
                                    mySettings = documentSnapshot1.toObject(EventUserSettings::class.java)
                                    if (assetsListener != null) {
                                        assetsListener!!.remove()
                                    }
                                    // The query depends on the user's settings and on whether the
                                    // account is anonymous, so it is rebuilt each time the
                                    // settings change. A null query leaves assetsListener null.
                                    val query = EventManager.getInstance().getQueryForEventPhotos(event, mySettings, null, AccountManager.getInstance().isAnonymousAccount)
                                    assetsListener = query?.addSnapshotListener(object : EventListener<QuerySnapshot?> {
                                        override fun onEvent(documentSnapshots: QuerySnapshot?,
                                                             e: FirebaseFirestoreException?) {
                                            // The list is cleared before the null check, so an
                                            // error snapshot leaves it empty and the count reads
                                            // 0.
                                            primaryAssetList.clear()
                                            if (documentSnapshots != null) {
                                                for (snapshot in documentSnapshots!!) {
                                                    try {
                                                        // A document that fails to map is logged and
                                                        // skipped, so the remaining assets are still
                                                        // counted.
                                                        val asset = snapshot!!.toObject(EventAsset::class.java)
                                                        asset.setAssetId(snapshot.id)
                                                        primaryAssetList.add(asset)
                                                    } catch (exe: Exception) {
                                                        exe.printStackTrace()
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Shows a blocking prompt when the installed versionCode is below the configured minimum. For
     * example, installed 40 and required 42 gives a prompt, while 42 and 42 does not.
     */
    private fun checkForUpgradeRequired() {
        if (ConfigManager.getInstance().isAndroidForceUpdateRequired) {
            val versionCode = ConfigManager.getInstance().androidForceUpdateCurrentVersionCode
            var currentVersionCode: Int? = null
            val pm = this.packageManager
            if (pm != null) {
                try {
                    val packageInfo = pm.getPackageInfo(this.packageName, 0)
                    // If the package lookup fails, currentVersionCode stays null and no prompt is
                    // shown.
                    currentVersionCode = packageInfo.versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
            if (versionCode != null && currentVersionCode != null) {
                if (currentVersionCode < versionCode) {
                    val string = getString(R.string.force_upgrade)
                    // This activity is passed as the prompt listener, so a reply goes to
                    // onResponseSelected.
                    showPrompt(string, Enums.PromptUserType.ForceUpgrade, true, true, false, this)
                }
            }
        }
    }

    /**
     * Shows or hides the banner from remote config. The banner is hidden when config says not to
     * show it or gives no banner config. Otherwise titles, the impression cap, close-button state
     * and background are applied in that order.
     */
    private fun configureHomeBannerView() {
        if (ConfigManager.getInstance().showHomeBanner()) {
            val bannerConfig = ConfigManager.getInstance().homeBannerConfig
            if (bannerConfig != null) {
                val bannerContainer = findViewById<View>(R.id.bannerContainer) as FrameLayout
                bannerContainer.visibility = View.VISIBLE
                val titleTVW = findViewById<View>(R.id.bannerTitleTextView) as RobotoBoldTextView
                titleTVW.text = bannerConfig.getTitle()
                val subTitleTVW = findViewById<View>(R.id.bannerSubTitleTextView) as RobotoRegularTextView
                subTitleTVW.text = bannerConfig.getSubtitle()
                // showCount caps impressions per message key, and each call to this method counts
                // as one. With showCount 3 the stored count goes 1, 2, 3 on the first three calls,
                // and the banner is hidden from the fourth on. A showCount of 0, or none, skips
                // counting.
                if (bannerConfig.getShowCount() != null && bannerConfig.getShowCount() != 0) {
                    val key = bannerConfig.getMessageKey()
                    if (key != null) {
                        var count = SettingsHelper.getInt(this, key, 0)
                        if (count < bannerConfig.getShowCount()) {
                            count++
                            SettingsHelper.setInt(this, key, count)
                        } else {
                            val bannerContainer1 = findViewById<View>(R.id.bannerContainer) as FrameLayout
                            bannerContainer1.visibility = View.GONE
                        }
                    }
                }
                // The close button is only enabled or disabled here; its click handler is set in
                // bindView.
                val closeButtonIwv = findViewById<View>(R.id.bannerCloseImageView) as ImageView
                closeButtonIwv.isEnabled = bannerConfig.isDismissable
                // The alpha is forced non-null and passed with the hex color string to
                // GeneralHelper to build the background color.
                val alpha = bannerConfig.getBackgroundAlpha()!!.toDouble()
                val color = bannerConfig.getBackgroundColor()
                val bannerContainer2 = findViewById<View>(R.id.bannerContainer) as FrameLayout
                bannerContainer2.setBackgroundColor(GeneralHelper.hexStringToColor(color, alpha))
            } else {
                val bannerContainer = findViewById<View>(R.id.bannerContainer) as FrameLayout
                bannerContainer.visibility = View.GONE
            }
        } else {
            val bannerContainer = findViewById<View>(R.id.bannerContainer) as FrameLayout
            bannerContainer.visibility = View.GONE
        }
    }

    /**
     * The tooltip is anchored to a screen point, not a view, after a one-second delay. On a
     * 1080×1920 screen the point is (1070, 480): 10 px in from the right edge and a quarter of the
     * way down.
     */
    private fun displayHomeScreenToolTips() {
        Handler().postDelayed({
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels/4
            val width = displayMetrics.widthPixels - 10
            // Tooltip id 1 is the first of the chain; onTooltipClose reads this id to show the
            // second tip.
            GeneralHelper.showToolTip(this@MainActivity, getString(R.string.set_default_event_tip), Point(width, height), Tooltip.Gravity.LEFT, 1, this@MainActivity)
        }, 1000)
    }

    /**
     * Only image MIME types are taken. ACTION_SEND gives one URI in EXTRA_STREAM and
     * ACTION_SEND_MULTIPLE gives a list; both become a list for sendSharedImages. Other actions or
     * types are ignored.
     */
    private fun handleShareIntent() {
        val action = intent.action
        val type = intent.type
        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/")) {
                val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri?
                if (imageUri != null) {
                    val uris = ArrayList<Uri>()
                    uris.add(imageUri)
                    sendSharedImages(uris)
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            if (type.startsWith("image/")) {
                val imageUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (imageUris != null) {
                    sendSharedImages(imageUris as ArrayList<Uri>)
                }
            }
        }
    }

    /**
     * Handles notification-style extras. Nothing happens unless "eventId" is present.
     */
    private fun processIntent(intent: Intent) {
        val extras = intent.extras
        if (extras != null && extras.containsKey("eventId")) {
            val eventId = extras.getString("eventId")
            val assetId = extras.getString("assetId")
            val typeStr = extras.getString("type")
            // The type extra is parsed with toInt, so it has to be a decimal integer string. When
            // it is absent, the Unknown type's value is used.
            var type = Enums.EventNotificationType.Unknown.value
            if (typeStr != null) {
                type = typeStr.toInt()
            }
            navigateToDetail(type, eventId, assetId)
            // Clearing the intent makes onResume skip processIntent later, so the same
            // notification does not navigate twice.
            setIntent(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both camera and upgrade results go to CameraManager, which decides from the request
        // code.
        CameraManager.onActivityResult(this@MainActivity, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        CameraManager.onRequestPermissionsResult(this@MainActivity, requestCode, permissions, grantResults)
    }

    /**
     * Asks the user which of their events should receive the shared images, then loads that user's
     * settings for the event before uploading. A failed event lookup shows nothing.
     */
    private fun sendSharedImages(imageUris: ArrayList<Uri>) {
        // get user events, let them choose
        EventManager.getInstance().getUserEvents(this, false, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
            override fun onResponse(complete: Boolean?, responseTwo: List<Event>?) {
                if (complete!! && responseTwo != null) {
                    val events: List<Event> = responseTwo
                    // Titles are added in the same order as the events list, so the dialog's
                    // `which` index maps straight back to events[which].
                    val arrayAdapter = ArrayAdapter<String?>(this@MainActivity, android.R.layout.simple_list_item_1)
                    for (event in events) {
                        arrayAdapter.add(event.title)
                    }
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
                    builder.setTitle(getString(R.string.choose))
                    builder.setNegativeButton("cancel") { dialog: DialogInterface?, which: Int -> dialog!!.dismiss() }
                    builder.setAdapter(arrayAdapter, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            val selectedEvent = events[which]
                            showLoading()
                            EventManager.getInstance().getUserSettingsById(selectedEvent,
                                    AccountManager.getInstance().currentUser?.userId, object : CompletionListenerTwoResponse<Boolean?, EventUserSettings?> {
                                override fun onResponse(responseOne: Boolean?, responseTwo: EventUserSettings?) {
                                    // isAdmin stays false unless the returned settings carry the
                                    // Admin role. With no settings, download/share stays off, as on
                                    // failure below.
                                    var isAdmin = false
                                    if (responseTwo != null) {
                                        isAdmin = responseTwo.role == Enums.EventUserRole.Admin.value
                                    }
                                    val allowDownloadAndShare = responseTwo?.isAllowDownloadAndShare ?: false
                                    uploadUris(selectedEvent, imageUris, isAdmin, allowDownloadAndShare)
                                }

                                override fun onFailure(errorMessage: String?) {
                                    uploadUris(selectedEvent, imageUris, false, false)
                                }
                            })
                        }
                    })
                    builder.show()
                }
            }

            override fun onFailure(errorMessage: String?) {}
        })
    }

    /**
     * Starts one independent upload per URI. Each completion hides progress. Only the first
     * success navigates to the event, as long as hasNavigated was false; for example, three URIs
     * give one navigation. Each failure shows its own message.
     */
    fun uploadUris(selectedEvent: Event, imageUris: List<Uri>, isAdmin: Boolean, allowShare: Boolean) {
        for (uri in imageUris) {
            // isAdmin and allowShare come from the user's settings for this event. The null
            // argument and the final false are passed through unchanged.
            EventManager.getInstance().uploadPhotoForEvent(this@MainActivity, selectedEvent, uri, isAdmin, null, allowShare, false,
                    object : CompletionListenerTwoResponse<String, EventAsset> {
                        override fun onResponse(responseOne: String?, responseTwo: EventAsset?) {
                            hideProgress()
                            if (!hasNavigated) {
                                hasNavigated = true
                                navigateToEvent(selectedEvent.eventId, null, false)
                            }
                        }

                        override fun onFailure(errorMessage: String?) {
                            hideProgress()
                            showMessage(errorMessage)
                        }
                    })
        }
    }

    /**
     * Handles the app-wide initialization signal on the main thread. It binds the view, fetches
     * config and stamps the user's last access, and if no current event is set yet it loads the
     * user's default event and rebuilds the listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(event: DataEvents) {
        if (event.event == DataEvents.Event.INITIALIZE_COMPLETE) {
            bindView()
            ConfigManager.getInstance().fetchConfig()
            val currentUser = AccountManager.getInstance().currentUser
            if (currentUser != null) {
                // Last access is stored in whole seconds: a time of 5,250 ms becomes 5.
                currentUser.setLastAccess(Date().time / 1000)
                AccountManager.getInstance().updateCurrentUser(currentUser, null)
                if (this.event == null) {
                    // get the default event
                    EventManager.getInstance().getEventById(AccountManager.getInstance().currentUser?.defaultEventId, object : CompletionListenerTwoResponse<Boolean, Event?> {
                        override fun onResponse(complete: Boolean?, responseTwo: Event?) {
                            setDefaultEvent(responseTwo)
                            // setupListeners runs again here because the resume-time call may have
                            // had no event to watch.
                            setupListeners()
                        }

                        override fun onFailure(errorMessage: String?) {
                            hideProgress()
                        }
                    })
                }
            }
        }
        // The base handler still gets every DataEvents event, including those not handled above.
        super.onEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UIEvents) {
        // Config values may be missing on resume, so the banner and upgrade check run again once
        // the config manager is ready.
        if (event.event == UIEvents.Event.CONFIG_MANAGER_INITIALIZED) {
            configureHomeBannerView()
            checkForUpgradeRequired()
        }
    }

    /**
     * Refreshes the options menu, handles a pending dynamic link for logged-in users, and sets the
     * click handlers on the home screen controls. It runs on each resume and after initialization,
     * so the handlers are simply set again.
     */
    private fun bindView() {
        invalidateOptionsMenu()
        if (AccountManager.getInstance().isLoggedIn) {
            processDynamicLink()
        } else {
            val mAuth = FirebaseAuth.getInstance()
            val user = mAuth.currentUser
            if (user != null && user.isAnonymous) {
                SettingsHelper.getBoolean(this@MainActivity, "anonymousAccountOnboardedKey", false)
            }
        }
        val takePicImageButton = findViewById<View>(R.id.takePictureImageButton) as Button
        takePicImageButton.setOnClickListener {
            // With no current event, the camera uses the user's default event. The loading
            // indicator shown here is hidden in the permission check's callback, or in onFailure
            // if the lookup fails.
            if (event == null) {
                // get the default event
                showLoading()
                EventManager.getInstance().getEventById(AccountManager.getInstance().currentUser?.defaultEventId, object : CompletionListenerTwoResponse<Boolean, Event?> {
                    override fun onResponse(complete: Boolean?, responseTwo: Event?) {
                        setDefaultEvent(responseTwo)
                        checkPermissionTakePhoto()
                    }

                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                    }
                })
            } else {
                checkPermissionTakePhoto()
            }
        }
        val createEventButton = findViewById<View>(R.id.createStreamButton) as Button
        createEventButton.setOnClickListener {
            val intent = Intent(this@MainActivity, CreateLandingActivity::class.java)
            startActivity(intent)
        }
        val settingsImageButton = findViewById<View>(R.id.settingsImageButton) as FrameLayout
        settingsImageButton.setOnClickListener {
            val intent = Intent(this@MainActivity, SettingsActivity::class.java)
            startActivity(intent)
        }

        // Banner
        val bannerCloseImageView = findViewById<View>(R.id.bannerCloseImageView) as ImageView
        bannerCloseImageView.setOnClickListener {
            val bannerContainerFLO = findViewById<View>(R.id.bannerContainer) as FrameLayout
            bannerContainerFLO.visibility = View.GONE
        }
        val bannerContainer = findViewById<View>(R.id.bannerContainer) as FrameLayout
        // A tap does something only when the banner config marks it clickable. Feedback opens an
        // email, CreateAccount opens registration, and any other action does nothing.
        bannerContainer.setOnClickListener {
            val banner = ConfigManager.getInstance().homeBannerConfig
            if (banner != null && banner.isClickable) {
                if (banner.getBannerAction() == Enums.HomeBannerAction.Feedback.value) {
                    GeneralHelper.sendFeedbackEmail(this@MainActivity)
                } else if (banner.getBannerAction() == Enums.HomeBannerAction.CreateAccount.value) {
                    val intent = Intent(this@MainActivity, RegisterActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The permission check gets the event, the live asset count from primaryAssetList, the user,
     * their settings and the anonymous flag. Allowed opens the camera; the other results show
     * prompts, a message or the paid-limit screen.
     */
    fun checkPermissionTakePhoto() {
        PermissionManager.getInstance().canUploadAsset(event, primaryAssetList.size, AccountManager.getInstance().currentUser,
                mySettings, AccountManager.getInstance().isAnonymousAccount) { response, message, requestedPermission ->
            hideProgress()
            if (response === Enums.PermissionResult.Allowed) {
                requestCamera()
            } else if (response === Enums.PermissionResult.AccountRequired) {
                displayAccountRequiredPrompt()
            } else if (response === Enums.PermissionResult.AnonymousLimitReached) {
                displayAnonymousLimitPrompt()
            } else if (response === Enums.PermissionResult.PaymentRequired) {
                val intent = FreeLimitPromptActivity.getIntent(this@MainActivity, event)
                // The result of the paid-limit screen comes back under the UPGRADE request code.
                startActivityForResult(intent, UPGRADE)
            } else if (response === Enums.PermissionResult.StreamLimitReached) {
                // create archive job
                EventManager.getInstance().createJobforEvent(event, Enums.JobType.Archive, null, null, object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(complete: Any?, responseTwo: Any?) {
                        hideProgress()
                    }

                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                    }
                })
                showMessage(message)
            } else {
                showMessage(message)
            }
        }
    }

    /**
     * Reads a pending Firebase Dynamic Link from the current intent. A link with an event id not
     * handled before is processed as an invite, and the app opens that event only when the invite
     * succeeds.
     */
    private fun processDynamicLink() {
        val task: Task<PendingDynamicLinkData> = FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
        task.addOnSuccessListener(this,
                OnSuccessListener<PendingDynamicLinkData?> { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                        val eventId = deepLink!!.getQueryParameter("event")
                        val assetId = deepLink.getQueryParameter("asset")
                        val shareCode = deepLink.getQueryParameter("shareCode")
                        val autoJoinStr = deepLink.getQueryParameter("autoJoin")
                        // autoJoin is true whenever the parameter is present, whatever its value;
                        // "autoJoin=0" still counts as true.
                        val autoJoin = autoJoinStr != null
                        if (eventId != null) {
                            if (handledEventID != eventId) {
                                // The id is recorded before the invite completes, so a failed
                                // invite for the same event is not retried on later resumes.
                                handledEventID = eventId
                                processDynamicInvite(eventId, shareCode, object : CompletionListenerTwoResponse<Boolean, Event?> {
                                    override fun onResponse(responseOne: Boolean?, responseTwo: Event?) {
                                        if (responseOne!!) {
                                            navigateToEvent(eventId, assetId, autoJoin)
                                        }
                                    }

                                    override fun onFailure(errorMessage: String?) {}
                                })
                            }
                        }
                    }
                }).addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }
    }

    /**
     * The capture is stopped early with a message if there is no current user or the user has no
     * default event.
     */
    fun requestCamera() {
        if (AccountManager.getInstance().currentUser == null) {
            Toast.makeText(this, "Current user is null", Toast.LENGTH_SHORT).show()
            return
        }
        if (AccountManager.getInstance().currentUser?.defaultEventId == null) {
            showMessage(getString(R.string.no_default_event))
            return
        }
        CameraManager.requestCamera(this, false, object : CameraManagerResponse {
            override fun onCameraImagePickerSelected() {}
            override fun onGalleryImagePickerSelected() {}
            override fun onGalleryVideoPickerSelected() {}
            override fun onResponse(success: Boolean, file: File?, video: Boolean) {
                // After each capture the user's settings for the current event are loaded again
                // and stored before upload, so uploadIfSuccess and uploadVideoIfSuccess see the
                // latest settings.
                EventManager.getInstance().getUserSettingsById(event, AccountManager.getInstance().currentUser?.userId, object : CompletionListenerTwoResponse<Boolean?, EventUserSettings?> {
                    override fun onResponse(complete: Boolean?, settings: EventUserSettings?) {
                        mySettings = settings
                        if (video) {
                            uploadVideoIfSuccess(null, success, file)
                        } else {
                            uploadIfSuccess(null, success, file)
                        }
                    }

                    // A failed lookup still uploads the capture, with the settings already held.
                    override fun onFailure(errorMessage: String?) {
                        onResponse(false, mySettings)
                    }
                })
            }
        })
    }

    /**
     * Only sets the current event; callers run setupListeners or the permission check themselves
     * afterwards.
     */
    fun setDefaultEvent(event: Event?) {
        this.event = event
    }

    override fun getClassName(): String {
        return MainActivity::class.java.simpleName
    }

    override fun onResponseSelected(type: Enums.PromptUserType, response: Enums.PermissionResponse) {
        // Any reply to the upgrade prompt starts the home tooltip chain, whatever the prompt type
        // or response.
        displayHomeScreenToolTips()
    }

    override fun onTooltipShown(tooltipView: Tooltip.TooltipView) {}
    override fun onTooltipHidden(tooltipView: Tooltip.TooltipView) {}
    override fun onTooltipClose(tooltipView: Tooltip.TooltipView, fromUser: Boolean,
                                containsTouch: Boolean) {
        // Closing tooltip 1 shows tooltip 2, anchored above the camera button. Closing tooltip 2
        // matches no id here, so the chain ends.
        if (tooltipView.tooltipId == 1) {
            GeneralHelper.showToolTip(this@MainActivity, getString(R.string.main_camera_tip), findViewById<Button>(R.id.takePictureImageButton)!!,
                    Tooltip.Gravity.TOP, 2, this@MainActivity)
        }
    }

    override fun onTooltipFailed(tooltipView: Tooltip.TooltipView) {}

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }
}
