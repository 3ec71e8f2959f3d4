/*
 * Provides an abstract base for the app's screens, with a shared progress dialog, message and
 * prompt dialogs, toolbar setup and upload helpers. While the activity is in the foreground it is
 * subscribed to EventBus, and a NOTIFICATION_RECEIVED event can raise a dialog whose View button
 * goes through navigateToDetail. From there navigateToEvent, navigateToEventUpgrade or
 * navigateToEventCreation builds the back stack. Subclasses set event and mySettings, which decide
 * which notifications are shown and which role and download flags go with photo and video uploads
 * sent through EventManager. processDynamicInvite chains the Firebase user, the account record,
 * the event lookup and the join, reporting to an optional callback.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.DataEvents
import com.cyvotor.eventphotos.fragments.PromptUserViewFragment
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.uxcam.UXCam
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : AppCompatActivity() {



    companion object {
        const val NAVIGATION = 4547

        /**
         * Extra key that both close helpers set to true on the intent returned as this activity's
         * result.
         */
        const val SHOULD_CLOSE = "should_close"
    }
    /**
     * Holds only the most recently created progress dialog, so hideProgress can dismiss only the
     * last one that showProgress stored.
     */
    private var progressDialog: AlertDialog? = null

    /**
     * Kept for subclasses to use; this class never registers or removes it.
     */
    protected var mySettingsListener: ListenerRegistration? = null
    /**
     * When null, uploads are sent as non-admin with download and share allowed.
     */
    protected var mySettings: EventUserSettings?=null
    /**
     * While true, incoming notification dialogs are suppressed in onEvent.
     */
    protected var isSlideShow = false


    /**
     * The event this screen works on; uploadIfSuccess sends to it, and notifications carrying its
     * eventId raise no dialog.
     */
    protected var event: Event?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        // UXCam is started with a key from string resources before super.onCreate, once per
        // creation of any subclass.
        UXCam.startWithKey(getString(R.string.uxcam_key))
        super.onCreate(savedInstanceState)
    }
    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means only the resumed activity gets
        // DataEvents; the two calls must stay paired, because EventBus throws when an already
        // registered subscriber registers again.
        EventBus.getDefault().register(this)
    }
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }
    /**
     * Returns the base class name unless a subclass overrides it.
     */
    open fun getClassName():String{
        return BaseActivity::class.java.simpleName
    }
    /**
     * Dismisses a dialog that is still showing before a new one is built, so two loading dialogs
     * never overlap.
     */
    fun showLoading(){
        progressDialog?.let {
            if(it.isShowing){
                it.dismiss()
            }
        }
        val message = getString(R.string.loading)
        showProgress(message)
    }
    /**
     * Does nothing once the activity is finishing; the dialog is built on the UI thread so
     * background callbacks can call this, and any exception from building or showing it is printed
     * rather than thrown.
     */
    fun showProgress(message: String){
        if(!isFinishing()) {
            runOnUiThread {
                try {
                    progressDialog = setProgressDialog(this, message)
                    progressDialog!!.show()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
    /**
     * The null check runs on the calling thread while the dismiss runs on the UI thread; the field
     * is not cleared, so later calls dismiss the same dialog again.
     */
    fun hideProgress(){
        if (progressDialog != null) {
            runOnUiThread{
                try {
                    progressDialog!!.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
    /**
     * Needs a Toolbar with id toolbar in the current layout.
     */
    protected fun setupToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }
    /**
     * Call after setupToolbar; if no action bar is set, nothing happens.
     */
    protected fun setupBackButton(){
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Shows nothing when message is null or the activity is finishing; the single OK button only
     * dismisses.
     */
    fun showMessage(message: String?){
        if(!isFinishing() && message != null) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setMessage(message)

            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok)) { di, _ ->
                di.dismiss()

            }
            dialog.show()
        }

    }
    /**
     * Builds the loading dialog in code: a centered horizontal row with 30 px padding (raw pixels,
     * not dp), an indeterminate spinner and black 20 sp text. Because it is cancelable, the user
     * can close it with back or an outside touch.
     */
    fun setProgressDialog(context: Context, message: String): AlertDialog {
        val llPadding = 30
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.gravity = Gravity.CENTER
        var llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        ll.layoutParams = llParam

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam

        // A new params object is made for the text so it does not share the instance already
        // assigned to the spinner and the row.
        llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(context)
        tvText.setText(message)
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.setTextSize(20f)
        tvText.layoutParams = llParam


        ll.addView(progressBar)
        ll.addView(tvText)

        val builder = AlertDialog.Builder(context)
        builder.setCancelable(true)
        builder.setView(ll)

        val dialog = builder.create()
        val window: Window? = dialog.getWindow()
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            // Copies the current window attributes so only width and height change, making the
            // dialog wrap its content instead of using the default width.
            layoutParams.copyFrom(dialog.getWindow()?.getAttributes())
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

            dialog.getWindow()?.setAttributes(layoutParams)
        }
        return dialog
    }
    /**
     * Runs on the main thread, so dialogs can be shown directly; subclasses may override it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(dataEvents: DataEvents) {
        if (dataEvents.event === DataEvents.Event.NOTIFICATION_RECEIVED) {
            val data = dataEvents.data
            // The payload is read as a map with keys eventId, assetId, message, title and type; a
            // missing title or message appears as the text "null".
            if (data != null && data is HashMap<*, *>) {
                val hashMap = data as HashMap<String, Any?>
                val eventId = hashMap["eventId"] as? String
                val assetId = hashMap["assetId"] as? String
                val message = hashMap["message"]
                val title = hashMap["title"]
                val type = hashMap["type"]
                // Defaults to Unknown; otherwise type is parsed from its string form, so "3" gives
                // 3, and a non-numeric value throws NumberFormatException here.
                var eventType = Enums.EventNotificationType.Unknown.value

                if (type != null) {
                    eventType = Integer.valueOf(type.toString())

                }
                // No dialog while a slideshow runs, when the notification's eventId matches the
                // event held by this screen, or while the activity is finishing.
                if(!isSlideShow && eventId != (if(event != null) event!!.eventId else "") && !isFinishing()) {
                    val dialog = AlertDialog.Builder(this).create()
                    dialog.setTitle(title.toString())
                    dialog.setMessage(message.toString())

                        // View dismisses and routes by notification type; Not now only dismisses.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.view)) { di, _ ->
                            di.dismiss()
                            navigateToDetail(eventType, eventId, assetId)

                        }
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now)) { di, _ ->
                            di.dismiss()
                        }

                    dialog.show()
                }

            }
        }
    }
    /**
     * Maps a notification type to a destination. Unknown, EventInvite and the invite and upload
     * reminders open the event alone; the asset types pass assetID so image detail can open on
     * top; CreateStreamReminder opens creation; UpgradeRequested opens the upgrade flow. Any other
     * value does nothing. Example: AssetLiked with assetId a1 opens the event, then image detail
     * for a1.
     */
    protected fun navigateToDetail(eventType:Int,eventID: String?,assetID: String?){

        when {
            eventType == Enums.EventNotificationType.Unknown.value -> {
                navigateToEvent(eventID,null,false)
            }
            eventType == Enums.EventNotificationType.EventInvite.value -> {
                navigateToEvent(eventID,null,true)
            }
            eventType == Enums.EventNotificationType.AssetAdded.value -> {

                if(assetID != null) {
                    navigateToEvent(eventID,assetID,false)
                }else{
                    navigateToEvent(eventID, null,false)
                }
            }
            eventType == Enums.EventNotificationType.AssetNeedsApproval.value -> {
                navigateToEvent(eventID,assetID,false)
            }
            eventType == Enums.EventNotificationType.AssetCommentAdded.value -> {
                navigateToEvent(eventID,assetID,false)
            }
            eventType == Enums.EventNotificationType.AssetLiked.value -> {
                navigateToEvent(eventID,assetID,false)

            }
            eventType == Enums.EventNotificationType.CreateStreamReminder.value -> {
                navigateToEventCreation()
            }
            eventType == Enums.EventNotificationType.InviteMembersReminder.value -> {
                navigateToEvent(eventID,null,false)
            }
            eventType == Enums.EventNotificationType.UploadAssetsReminder.value -> {
                navigateToEvent(eventID,null,false)
            }
            eventType == Enums.EventNotificationType.UpgradeRequested.value -> {
                navigateToEventUpgrade(eventID)
            }
        }
    }
    /**
     * Requires a signed-in Firebase user; without one it returns without calling the callback. On
     * success the callback gets true and the joined event. A failed event lookup or join calls
     * onFailure(null). If the account lookup fails or returns false, or the event comes back null,
     * the callback is not called.
     */
    protected fun processDynamicInvite(eventId:String,joinCode: String?,callback: CompletionListenerTwoResponse<Boolean, Event?>?){
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user != null){
            AccountManager.getInstance().getUserByID(
                user.uid,
                object: CompletionListenerTwoResponse<Boolean, EventUser?> {
                    override fun onResponse(response1: Boolean?, eventUser: EventUser?) {
                        if(response1 != null && response1) {
                            EventManager.getInstance().getEventById(
                                eventId,
                                object : CompletionListenerTwoResponse<Boolean, Event?> {

                                    override fun onResponse(response1: Boolean, event: Event?) {
                                        if(response1 && event != null) {
                                            // The role the user joins with is whatever the event
                                            // maps joinCode to.
                                            val role = event.getRoleByCode(joinCode)
                                            EventManager.getInstance().joinUser(event,eventUser,role, object: CompletionListenerTwoResponse<Boolean, Event?> {
                                                override fun onResponse(response1: Boolean?, event: Event?) {
                                                    if (callback != null) {
                                                        callback.onResponse(true, event)
                                                    }
                                                }

                                                override fun onFailure(errorMsg: String) {
                                                    if (callback != null) {
                                                        callback.onFailure(null)
                                                    }
                                                }
                                            })
                                        }
                                    }

                                    override fun onFailure(errorMsg: String) {
                                        if (callback != null) {
                                            callback.onFailure(null)
                                        }
                                    }
                                })
                        }
                    }

                    override fun onFailure(errorMsg: String) {

                    }
                })
        }

    }
    /**
     * Fetches the event and, only on success, rebuilds the stack as MainActivity, then event
     * detail, then, when assetID is given and the asset is found, image detail. If the event fetch
     * fails, nothing is started.
     */
    protected fun navigateToEvent(eventID: String?,assetID: String?,shouldJoin: Boolean){
        EventManager.getInstance().getEventById(
            eventID,
            object : CompletionListenerTwoResponse<Boolean, Event?> {

                override fun onResponse(response1: Boolean, event: Event?) {
                    if(response1 && event != null) {
                        val newIntent = Intent(
                            this@BaseActivity,
                            MainActivity::class.java
                        )
                        // CLEAR_TOP finishes any activities above an existing MainActivity in the
                        // task; the starts that follow then stack on top of it, so back leads to
                        // detail and then to main.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        this@BaseActivity.startActivity(newIntent)
                        startActivity(
                            EventDetailViewActivity.getIntent(
                                this@BaseActivity,
                                event
                            )
                        )
                        if(assetID != null) {
                            // The asset is looked up only after the detail screen is launched, so
                            // if it is not found the user stays on event detail.
                            EventManager.getInstance().getAssetById(event, assetID,
                                object: CompletionListenerTwoResponse<String, EventAsset> {
                                    override fun onResponse(errorMsg: String?, selectedAsset: EventAsset?) {
                                        if(selectedAsset != null) {
                                            // Started from this activity, so the image detail result
                                            // returns to this activity's onActivityResult, not to
                                            // the event detail screen.
                                            this@BaseActivity.startActivityForResult(
                                                ImageDetailActivity.getIntent(
                                                    this@BaseActivity,
                                                    event,
                                                    null,
                                                    selectedAsset,
                                                    true
                                                ),
                                                Constants.IMAGE_DETAIL_REQUESTCODE
                                            )
                                        }
                                    }

                                    override fun onFailure(errorMsg: String) {

                                    }
                                })
                        }

                    }
                }

                override fun onFailure(errorMsg: String) {
                }
            })
    }
    /**
     * Builds the same MainActivity and event detail stack as navigateToEvent, then puts
     * FreeLimitPromptActivity for the fetched event on top.
     */
    private fun navigateToEventUpgrade(eventID: String?){
        EventManager.getInstance().getEventById(
            eventID,
            object : CompletionListenerTwoResponse<Boolean, Event?> {

                override fun onResponse(response1: Boolean, event: Event?) {
                    if(response1 && event != null) {
                        val newIntent = Intent(
                            this@BaseActivity,
                            MainActivity::class.java
                        )
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        this@BaseActivity.startActivity(newIntent)
                        startActivity(
                            EventDetailViewActivity.getIntent(
                                this@BaseActivity,
                                event
                            )
                        )
                        startActivity(
                            FreeLimitPromptActivity.getIntent(this@BaseActivity, event)
                        )
                    }
                }

                override fun onFailure(errorMsg: String) {
                }
            })
    }
    /**
     * Starts without flags, so the creation screen stacks above the current one.
     */
    protected fun navigateToEventCreation(){
        startActivity(Intent(this, CreateLandingActivity::class.java))
    }
    /**
     * Shows PromptUserViewFragment under the tag fragment_alert with callback as its listener.
     * show commits a fragment transaction, so calling this after the activity's state is saved
     * throws.
     */
    protected fun showPrompt(
        message: String,
        promptType: Enums.PromptUserType,
        hideLater: Boolean,
        hideNo: Boolean,
        isCancellable: Boolean,
        callback: PromptUserViewFragment.PromptUserViewFragmentListener?
    ) {
        val fragment = PromptUserViewFragment.getInstance(
            message,
            promptType,
            hideLater,
            hideNo
        )
        fragment.mListener = callback

        fragment.isCancelable = isCancellable
        fragment.show(supportFragmentManager, "fragment_alert")
    }

    /**
     * Uploads only when success is true and a file exists, turning the file into a file Uri and
     * sending it to the current event. The listener passed is empty, so only callback learns of
     * the added asset.
     */
    protected fun uploadIfSuccess(
        callback: EventDetailViewActivity.EventDetailCallback?,
        success: Boolean,
        photoFile: File?
    ) {
        if (success && photoFile != null) {
            val photoURI = Uri.fromFile(photoFile)
            uploadImage(callback, event, photoURI, object : CompletionListener {
                override fun onComplete(success: Boolean) {}
            })
        }
    }
    /**
     * Create opens RegisterActivity; Later only dismisses.
     */
    protected fun displayAccountRequiredPrompt(){

        val dialog = AlertDialog.Builder(this).create()

        dialog.setTitle(R.string.account_required_title)
        dialog.setMessage(getString(R.string.account_required))

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.create)) { di, _ ->
            di.dismiss()
            val launchIntent = Intent(this@BaseActivity, RegisterActivity::class.java)
            startActivity(launchIntent)

        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.later)) { di, _ ->
            di.dismiss()
        }
        dialog.show()
    }
    /**
     * Uses the same title as the account required prompt; OK opens RegisterActivity and Cancel
     * only dismisses.
     */
    protected fun displayAnonymousLimitPrompt(){


        val dialog = AlertDialog.Builder(this).create()

        dialog.setTitle(R.string.account_required_title)
        dialog.setMessage(getString(R.string.anonymous_limit_reached))

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { di, _ ->
            di.dismiss()
            val launchIntent = Intent(this@BaseActivity, RegisterActivity::class.java)
            startActivity(launchIntent)

        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel)) { di, _ ->
            di.dismiss()
        }
        dialog.show()
    }
    /**
     * Upgrade launches FreeLimitPromptActivity with a plain intent and no extras; Later only
     * dismisses.
     */
    protected fun displayUpgradeStreamRequiredPrompt(){
        val dialog = AlertDialog.Builder(this).create()

        dialog.setTitle(R.string.upgrade_required_title)
        dialog.setMessage(getString(R.string.upgrade_required_message))

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upgrade)) { di, _ ->
            di.dismiss()
            val launchIntent = Intent(this@BaseActivity, FreeLimitPromptActivity::class.java)
            startActivity(launchIntent)

        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.later)) { di, _ ->
            di.dismiss()
        }
        dialog.show()
    }
    /**
     * Checks only success before uploading the video to the current event. callback receives the
     * asset only when both the asset and callback are non-null.
     */
    protected fun uploadVideoIfSuccess(
        callback: EventDetailViewActivity.EventDetailCallback?,
        success: Boolean,
        videoFile: File?
    ) {
        if (success) {
            var isAdmin = false
            var allowDownload = true
            if (mySettings != null) {
                // Example: settings with the Admin role and download turned off give isAdmin true
                // and allowDownload false; a null download flag counts as allowed.
                isAdmin = mySettings?.role == Enums.EventUserRole.Admin.value
                allowDownload = mySettings?.isAllowDownloadAndShare ?: true
            }
            EventManager.getInstance().uploadVideoForEvent(
                this,
                event,
                Uri.fromFile(videoFile),
                isAdmin,
                null,
                allowDownload,
                false,
                object : CompletionListenerTwoResponse<String, EventAsset> {
                    override fun onResponse(
                        errorMsg: String?,
                        asset: EventAsset?
                    ) {
                        if (asset != null && callback != null) {
                            callback.onAssetAdded(asset)
                        }
                    }

                    override fun onFailure(errorMsg: String) {

                    }
                })
        }
    }

    /**
     * Derives the admin and download flags from mySettings as the video path does, then hides the
     * progress dialog on either outcome. On success callback gets the asset and the listener gets
     * true; on failure the error text is shown and the listener gets false.
     */
    private fun uploadImage(
        callback: EventDetailViewActivity.EventDetailCallback?,
        event: Event?, imageUri: Uri,
        listener: CompletionListener?
    ) {
        var isAdmin = false
        var allowDownload = true
        if (mySettings != null) {
            isAdmin = mySettings!!.role == Enums.EventUserRole.Admin.value
            allowDownload = mySettings!!.isAllowDownloadAndShare
        }

        EventManager.getInstance()
            .uploadPhotoForEvent(
                this,
                event,
                imageUri,
                isAdmin,
                null,
                allowDownload,
                false,
                object : CompletionListenerTwoResponse<String, EventAsset> {
                    override fun onResponse(errorMsg: String?, asset: EventAsset) {
                        hideProgress()
                        if (callback != null) {
                            callback.onAssetAdded(asset)
                        }
                        if (listener != null) {
                            listener.onComplete(true)
                        }
                    }

                    override fun onFailure(errorMsg: String) {
                        hideProgress()
                        showMessage(errorMsg)
                        if (listener != null) {
                            listener.onComplete(false)
                        }
                    }
                })
    }
    /**
     * Puts SHOULD_CLOSE on this activity's own launch intent and returns that intent as an OK
     * result before finishing.
     */
    fun closeAndBackToMain(){
        intent.putExtra(SHOULD_CLOSE, true)
        setResult(RESULT_OK, intent)
        finish()
    }
    /**
     * Does exactly what closeAndBackToMain does.
     */
    fun closeAndBackEventDetail(){
        intent.putExtra(SHOULD_CLOSE, true)
        setResult(RESULT_OK, intent)
        finish()
    }
    /**
     * toggleSoftInput flips the keyboard state rather than only showing it; SHOW_FORCED keeps a
     * shown keyboard open until it is hidden explicitly.
     */
    fun forceShowKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }
}
