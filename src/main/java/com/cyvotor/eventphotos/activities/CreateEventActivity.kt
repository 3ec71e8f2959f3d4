/*
 * Collects the details of a new event on one form, optionally charges for a paid tier, then
 * creates the event and opens its detail screen. onCreate reads the event type extra, binds every
 * listener, sets which rows are shown and limits the title length. Date and time pickers and the
 * type, invite and location screens fill activity fields, and createEvent later reads all of them
 * at once. The create button either calls createEvent(null) for the free tier or goes through
 * purchaseStream, which records the purchase first. After EventManager creates the event, invitees
 * are added to contacts, any purchase and custom image are attached, and the creator is saved as
 * Admin before the screen finishes with RESULT_OK.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Address
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TimePicker
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.CameraManagerResponse
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventTemplate
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.GeoPoint

import kotlinx.android.synthetic.main.activity_create_event.*

import java.io.File
import java.util.Calendar

class CreateEventActivity : BaseActivity() {

    /**
     * Set by the camera/gallery picker and cleared when a template is chosen; if still non-null
     * after creation, it is uploaded as the event's primary photo.
     */
    internal var customImageFile: File? = null
    /**
     * Zero means no start has been picked yet, and the end date picker refuses to open while it is
     * zero. Both times are stored as DateTimeHelper.utcFromDate values and offset with the
     * Constants millisecond values.
     */
    internal var startDateTime: Long = 0
    internal var endDateTime: Long = 0
    /**
     * Read from the "TYPE" extra in onCreate; configureViews is the only place it is checked.
     */
    private var eventType: Enums.EventType? = null

    /**
     * Filled from LocationActivity's result; createEvent turns it into a GeoPoint and a formatted
     * address string.
     */
    private var pendingAddress: Address? = null
    /**
     * One calendar shared by both date pickers and both time pickers, changed in place on each
     * pick, so every dialog opens on whatever was picked last.
     */
    internal val myCalendar = Calendar.getInstance()
    /**
     * Holds the day of the most recent date pick, start or end; the end date dialog opens one day
     * after it.
     */
    internal var startDayOfMonth = 1
    /**
     * Mirrors allowInvitesSwitch; copied to isAllowInvites on the new event.
     */
    private var allowInvites = true
    /**
     * Mirrors autoApproveSwitch and is stored inverted as isRequireModeration.
     */
    private var autoApproveUploads = true

    /**
     * Keys are email addresses; the whole map is replaced by InviteActivity's result, and only the
     * keys are used when creating the event.
     */
    private var inviteList = HashMap<String, Boolean>()
    /**
     * Chosen tier, true by default to match the free text set in onCreate; decides between a
     * direct createEvent(null) and purchaseStream.
     */
    private var isFree = true

    /**
     * Needs setContentView to have run, because every handler is attached to a synthetic view from
     * activity_create_event.
     */
    private fun bindButtons() {

        cancel_button.setOnClickListener { finish() }

        // Highlights the free tier and shows a price of $0.00 with the free upload cap.
        freeButton.setOnClickListener {
            upgradeButton.background = ContextCompat.getDrawable(this, R.drawable.rounded_dark)
            freeButton.background = ContextCompat.getDrawable(this, R.drawable.rounded_purple)
            eventLevelInfoTextView.text = getString(R.string.event_tier_info,"$0.00",ConfigManager.getInstance().maxUploadsPerFreeStream)
            isFree = true
        }

        upgradeButton.setOnClickListener {
            freeButton.background = ContextCompat.getDrawable(this, R.drawable.rounded_dark)
            upgradeButton.background = ContextCompat.getDrawable(this, R.drawable.rounded_purple)
            // The price line is only refreshed if SKU details for the stream product are already
            // loaded; isFree becomes false either way.
            BillingManager.getInstance(this).getSkuDetailsForProductId("com.cyvotor.eventphotos.stream")?.let {
                eventLevelInfoTextView.text = getString(R.string.event_tier_info,it.price,ConfigManager.getInstance().maxUploadsPerPaidStream)
            }
            isFree = false
        }

        allowInvitesSwitch.setOnCheckedChangeListener { _, isChecked -> allowInvites = isChecked }
        autoApproveSwitch.setOnCheckedChangeListener { _, isChecked -> autoApproveUploads = isChecked}
        // Tapping the container forwards to the edit text so the whole row opens the picker.
        eventStartDateContainer.setOnClickListener{startDateEditText.performClick()}

        startDateEditText.setOnClickListener {
            DatePickerDialog(this, dateSetListener,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).apply{
                // dateSetListener reads this tag to decide whether the pick sets the start or the
                // end.
                datePicker.tag = "start"
                GeneralHelper.closeKeyboard(it)
            }.show()
        }

        // Invite Guests Flow and hook container
        addGuestEditText.setOnClickListener {
            // Passes the current list so InviteActivity can show it; the edited list comes back
            // under EVENT_INVITE_REQUEST.
            val intent = InviteActivity.newIntent(this, null, inviteList)
            startActivityForResult(intent, EVENT_INVITE_REQUEST)
        }

        // Event Location
        eventLocationContainer.setOnClickListener {
            val intent = Intent(this, LocationActivity::class.java)
            startActivityForResult(intent, EVENT_LOCATION_REQUEST)
        }

        eventEndDateContainer.setOnClickListener{endDateEditText.performClick()}

        endDateEditText.setOnClickListener {
            // If no start date is selected, ignore the click on the end date
            if (startDateTime != 0L) {
                // Opens on the year and month held in myCalendar and the day after
                // startDayOfMonth, e.g. a start picked on the 14th opens the end picker on the
                // 15th.
                DatePickerDialog(this, dateSetListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        startDayOfMonth + 1).apply{
                    datePicker.tag = "end"
                    GeneralHelper.closeKeyboard(it)
                }.show()
            }
        }

        eventTypeContainer.setOnClickListener {eventTypeEditText.performClick()}
        eventTypeEditText.setOnClickListener {
            val intent = Intent(this, EventTypeActivity::class.java)
            startActivityForResult(intent, EVENT_TYPE_REQUEST)
        }

        customImageButton.setOnClickListener {
            // Only onResponse acts: on success it keeps the file and shows it, decoded to a
            // bitmap, in the template image view.
            CameraManager.pickImage(this, 1, object : CameraManagerResponse {
                override fun onCameraImagePickerSelected() {

                }

                override fun onGalleryImagePickerSelected() {

                }

                override fun onGalleryVideoPickerSelected() {

                }

                override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                    if (success && file != null) {

                        customImageFile = file
                        val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                        eventTemplateImageView.setImageBitmap(myBitmap)
                    }
                }
            })
        }
        createEventButton.setOnClickListener {
            // Only an empty field is rejected here; createEvent trims the title afterwards.
            if (eventNameEditText.text.toString().length < 1) {
                showMessage(getString(R.string.event_must_name))
            } else {
                GeneralHelper.closeKeyboard(this.window.decorView)
                if(isFree){
                    createEvent(null)
                } else {
                    purchaseStream()
                }
            }

        }
    }

    /**
     * The callback is registered before confirmPurchase launches the flow, so the billing result
     * is delivered here. If SKU details are missing, only the purchase_error message is shown and
     * no flow starts.
     */
    private fun purchaseStream(){
        BillingManager.getInstance(this).setPurchaseCallback { responseCode, purchases ->
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Exactly one purchase is accepted; any other count shows a message and creates
                // nothing.
                if(purchases.size == 1){
                    val purchase = purchases.first()
                    purchase?.let{
                        val newUserPurchase = EventUserPurchase()
                        val now = System.currentTimeMillis()
                        newUserPurchase.createdAt = now
                        newUserPurchase.updatedAt = now
                        // The product id starts as the purchase's first SKU and the signature is
                        // stored as the receipt; both id and price are taken from the SKU details
                        // when those exist.
                        newUserPurchase.productId = purchase.skus.firstOrNull()
                        newUserPurchase.receipt = purchase.signature

                        val skuDetails = BillingManager.getInstance(this).getSkuDetailsForProductId("com.cyvotor.eventphotos.stream")

                        skuDetails?.let {
                            newUserPurchase.purchasePrice = skuDetails.price
                            newUserPurchase.productId = skuDetails.sku
                        }

                        newUserPurchase.platform = "android"

                        // The event is created only after the purchase record is saved; if saving
                        // fails, nothing further happens and no message is shown.
                        AccountManager.getInstance().addPurchase(newUserPurchase){eventUserPurchase,success ->
                            if(success){
                                createEvent(eventUserPurchase)
                            }
                        }
                    }
                } else {
                    showMessage("Too many purchases!")
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                showMessage("User cancelled purchase")
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                showMessage("Service unavailable")
            } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                showMessage("Billing unavailable")
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                showMessage("Item to purchase is unavailable")
            } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                showMessage("Billing unavailable")
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                showMessage("Failure to purchase since item is already owned")
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                showMessage("Failure to consume since item is not owned")
            }
        }
        // Response codes not matched in the callback above produce no message.
        BillingManager.getInstance(this).getSkuDetailsForProductId("com.cyvotor.eventphotos.stream")?.let {
            BillingManager.getInstance(this).confirmPurchase(this,it)
        } ?: showMessage(getString(R.string.purchase_error))
    }

    /**
     * Builds the Event from the form fields and the optional purchase, then chains the async calls
     * that save it. A null purchase means the free tier.
     */
    fun createEvent(purchase: EventUserPurchase?) {
        val newEvent = Event()
        // The trim drops any character at or below a space, so leading and trailing spaces and
        // control characters are removed.
        newEvent.title = eventNameEditText.text.toString().trim { it <= ' ' }
        newEvent.startDateTime = startDateTime
        newEvent.endDateTime = endDateTime

        // Get a random Event Template to assign
        val defaultTemplate = EventManager.getInstance().getRandomTemplate()

        // If EventManager has no template to return, the id from the default_template_id string
        // resource is used.
        if (defaultTemplate != null) {
            newEvent.templateID = defaultTemplate.templateId
        } else {
            newEvent.templateID = getString(R.string.default_template_id)
        }

        // Determine if we allow invites
        newEvent.isAllowInvites = allowInvites

        // Set if the event should require moderation
        newEvent.isRequireModeration = !autoApproveUploads

        // A purchase attaches its id and the paid upload cap; otherwise the free cap applies. Both
        // config values are converted with toInt.
        if(purchase != null){
            newEvent.purchaseId = purchase.purchaseId
            newEvent.maxUploads = ConfigManager.getInstance().maxUploadsPerPaidStream.toInt()
        } else {
            newEvent.maxUploads = ConfigManager.getInstance().maxUploadsPerFreeStream.toInt()
        }

        // Determine the event type
        newEvent.determineType()

        // Only the Event type gets time windows. Example: end 20:00 with postEventWindowHours 2
        // gives lockout and post-end both 22:00; start 18:00 with preEventWindowHours 1 gives
        // pre-start 17:00.
        if (newEvent.type == Enums.EventType.Event.value) {
            newEvent.lockoutDateTime = endDateTime + Constants.MILLISECONDS_PER_HOUR *
                    ConfigManager.getInstance().postEventWindowHours!!
            newEvent.preStartDateTime = startDateTime - Constants.MILLISECONDS_PER_HOUR *
                            ConfigManager.getInstance().preEventWindowHours!!
            newEvent.postEndDateTime = endDateTime + Constants.MILLISECONDS_PER_HOUR *
                            ConfigManager.getInstance().postEventWindowHours!!            }

        // Without a chosen location the event keeps no geoPoint or address.
        pendingAddress?.let {
            newEvent.geoPoint = GeoPoint(it.latitude, it.longitude)
            // Save formatted address
            newEvent.address = GeneralHelper.getFormattedAddress(it)
        }

        // Set up initial invite list
        newEvent.invites = HashMap()
        // Every invitee is stored with true, whatever value the returned map held.
        for (key in inviteList.keys) {
            newEvent.invites[key] = true
        }

        // The loading state is cleared by the callbacks below on each outcome.
        showLoading()

        // onResponse does not inspect responseOne or responseTwo; the steps that follow work on
        // newEvent itself.
        EventManager.getInstance().createEvent(this, newEvent, null, object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(responseOne: Boolean, responseTwo: Event?) {

                // The creator's settings give the Admin role, and both timestamps are set to the
                // same moment.
                val eventUserSettings = EventUserSettings()
                eventUserSettings.role = Enums.EventUserRole.Admin.value
                val now = System.currentTimeMillis()
                eventUserSettings.createdAt = now
                eventUserSettings.updatedAt = now

                val user = AccountManager.getInstance().currentUser
                if (user != null) {
                    // Each invited email is added to the contact list separately, and every reply
                    // hides progress.
                    for(email in newEvent.invites.keys.toTypedArray()){
                        EventManager.getInstance().addEmailToContactList(this@CreateEventActivity,email,object: CompletionListenerTwoResponse<Boolean, String?> {
                            override fun onResponse(responseOne: Boolean, responseTwo: String?) {
                                hideProgress()
                            }

                            override fun onFailure(errorMessage: String) {
                                hideProgress()
                                showMessage(errorMessage)
                            }
                        })
                    }
                    // purchaseId is only set when a purchase was passed in, so this links paid
                    // events only; the result is ignored.
                    if(newEvent.purchaseId != null){
                        AccountManager.getInstance().associatePurchaseToStream(purchase, newEvent) { _, _ -> }
                    }
                    if (customImageFile != null) {
                        // On success the returned asset becomes the primary photo before settings
                        // are saved. On failure a toast is shown and the screen closes without
                        // saving the creator's settings.
                        EventManager.getInstance().uploadPhotoForEvent(this@CreateEventActivity, newEvent, Uri.fromFile(customImageFile), true, null, false, false, object: CompletionListenerTwoResponse<String, EventAsset> {
                            override fun onResponse(assetID: String, asset: EventAsset) {
                                hideProgress()
                                newEvent.primaryPhotoId = asset.assetId
                                updateEventSettingsAndDismiss(newEvent, user, eventUserSettings)
                            }
                            override fun onFailure(errorMessage: String) {
                                Toast.makeText(this@CreateEventActivity, errorMessage, Toast.LENGTH_SHORT).show()
                                hideProgress()
                                finish()
                            }
                        })
                    } else {
                        updateEventSettingsAndDismiss(newEvent, user, eventUserSettings)
                    }
                } else {
                    showMessage("User is null")
                    hideProgress()
                }
            }

            override fun onFailure(errorMessage: String) {
                hideProgress()
                showMessage(errorMessage)
            }
        })
    }

    /**
     * Final step of creation. On success the screen returns RESULT_OK and opens the event's detail
     * view; on failure progress is hidden and the form stays open.
     */
    private fun updateEventSettingsAndDismiss(newEvent: Event, user: EventUser, eventUserSettings: EventUserSettings) {
        EventManager.getInstance().updateEventSettings(newEvent, user, eventUserSettings, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()
                if (success) {
                    GeneralHelper.closeKeyboard(eventNameEditText)
                    finishWithSuccess()
                    startActivity(EventDetailViewActivity.getIntent(this@CreateEventActivity, newEvent))
                }
            }
        })
    }

    /**
     * Returns true without inflating anything, so the toolbar gets no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * The type extra must be read before configureViews, and setContentView must come before
     * bindButtons.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event)
        setupToolbar()
        title = ""
        // The non-null cast throws if the "TYPE" extra is missing, so callers are expected to
        // build the intent with getIntent.
        this.eventType = intent.getSerializableExtra("TYPE") as Enums.EventType
        bindButtons()
        configureViews()
        configureInputRestrictions()
        eventNameEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

        eventNameContainer.setOnClickListener {
            eventNameEditText.requestFocus()
            forceShowKeyboard()
        }
        // Keeps the keyboard closed when the screen opens; tapping the name row shows it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Initial tier text matches the default isFree value of true.
        eventLevelInfoTextView.text = getString(R.string.event_tier_info,"$0.00",ConfigManager.getInstance().maxUploadsPerFreeStream)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean{
        when (item.itemId) {
            // Home closes the screen without a result.
            android.R.id.home-> this.finish()
        }
        return true
    }

    /* -------------------------------------------------------------------------
     * Activity Result Handling
     * ------------------------------------------------------------------------- */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is first passed to CameraManager, which delivers picked images through the
        // CameraManagerResponse set in bindButtons.
        super.onActivityResult(requestCode, resultCode, data)
        CameraManager.onActivityResult(this, requestCode, resultCode, data)
        when (requestCode) {
            EVENT_TYPE_REQUEST -> {
                if (data != null) {
                    // A chosen template replaces the preview image and name, drops any custom
                    // image file and shows the custom image button again.
                    val selectedTemplate = data.getSerializableExtra(EventTypeActivity.TEMPLATE) as EventTemplate
                    if (selectedTemplate != null) {
                        if (selectedTemplate.imageUrl != null){
                            Glide.with(this)
                                    .load(selectedTemplate.imageUrl)
                                    .into(eventTemplateImageView)
                        }
                        eventTypeEditText.setText(selectedTemplate.name)
                    }
                    customImageFile = null
                    customImageButton.visibility = View.VISIBLE
                }
            }
            EVENT_INVITE_REQUEST -> {
                if (data != null) {
                   // The returned map replaces the current list; the field label shows a plural
                   // guest count, or add_guest when the list is empty.
                   val inviteList = data.getSerializableExtra("INVITELIST") as HashMap<String, Boolean>
                    if(inviteList != null){
                        this.inviteList = inviteList
                    }

                   if(inviteList.size > 0){
                       addGuestEditText.setText(resources.getQuantityString(R.plurals.guest,inviteList.size, inviteList.size))
                   } else {
                       addGuestEditText.setText(R.string.add_guest)
                   }
                }
            }
            EVENT_LOCATION_REQUEST -> {
                if(data != null){
                    // The address is kept for createEvent, and its formatted text is shown at
                    // once.
                    pendingAddress = data.getParcelableExtra<Address>("ADDRESS")
                    pendingAddress?.let {
                        locationTextView.text = GeneralHelper.getFormattedAddress(it)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so CameraManager can continue a pick that was waiting on permissions.
        CameraManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /* -------------------------------------------------------------------------
     * Util
     * ------------------------------------------------------------------------- */

    override fun getClassName(): String {
        return CreateEventActivity::class.java.simpleName
    }

    /**
     * The unconditional assignments at the end run last, so the final visibility is the same for
     * every eventType: type, image, guest, allow-guests and auto-approve rows hidden; dates and
     * location shown.
     */
    private fun configureViews(){

        if (eventType == Enums.EventType.Group) {

            eventTypeContainer.visibility = View.GONE
            eventStartDateContainer.visibility = View.GONE
            eventEndDateContainer.visibility = View.GONE

        } else if(eventType != Enums.EventType.Event){
            eventTypeContainer.visibility = View.GONE
            eventStartDateContainer.visibility = View.GONE
            eventEndDateContainer.visibility = View.GONE
        }

        customImageButton.visibility = View.GONE
        eventImageContainerView.visibility = View.GONE
        eventTypeContainer.visibility = View.GONE
        eventGuestsContainer.visibility = View.GONE
        eventAllowGuestsContainer.visibility = View.GONE
        eventAutoApproveContainer.visibility = View.GONE

        eventStartDateContainer.visibility = View.VISIBLE
        eventEndDateContainer.visibility = View.VISIBLE
        eventLocationContainer.visibility = View.VISIBLE

    }

    private fun configureInputRestrictions(){
        // The filter allows one character beyond the maximum so the watcher can see the overflow.
        // Example: with a maximum of 30 the field accepts 31, and the watcher then cuts it back to
        // 30.
        eventNameEditText.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(Constants.DEFAULT_MAXIMUM_ALBUM_TITLE_LENGTH + 1)
        )
        eventNameEditText.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int){
                // setText with the last character dropped fires this listener again with the
                // shortened text, which is within the limit.
                if(s.length > Constants.DEFAULT_MAXIMUM_ALBUM_TITLE_LENGTH) {
                    promptMessage()
                    val editable = eventNameEditText.text
                    editable?.let{eventNameEditText.setText(it.toString().substring(0, (it.length-1)))}
                }
                // Mirrors the title into the preview on every change.
                previewTitleTextView.text = s
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

    }

    private fun promptMessage(){
        // A stored flag limits this message to the first time the limit is hit; later overflows
        // are trimmed without a message.
        if(!SettingsHelper.getBoolean(this, "kInfoMaxAlbumTitle", false)){
            SettingsHelper.setBoolean(this, "kInfoMaxAlbumTitle", true)
            showMessage(getString(R.string.maximum_event_title, Constants.DEFAULT_MAXIMUM_ALBUM_TITLE_LENGTH))
            GeneralHelper.closeKeyboard(this.window.decorView)
        }
    }

    /**
     * Writes the picked date into myCalendar, then asks for a time. Minutes are rounded down to
     * the interval, e.g. with a 15-minute interval 37 becomes 30.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, monthOfYear)
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Updated on end picks as well, so reopening the end picker starts a day after the last
        // chosen end day.
        startDayOfMonth = dayOfMonth
        if(view.tag == "start") {
            TimePickerDialog(this@CreateEventActivity,
                object: OnTimeSetListener{
                    override fun onTimeSet(p0: TimePicker?, hourOfDay: Int, minute: Int) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        myCalendar.set(Calendar.MINUTE, (minute / Constants.EVENT_DATE_TIME_INTERVAL_IN_MINUTES) * Constants.EVENT_DATE_TIME_INTERVAL_IN_MINUTES)
                        startDateTime = DateTimeHelper.utcFromDate(myCalendar.time)
                        val startDateText = DateTimeHelper.stringFromEventDate(startDateTime)
                        startDateEditText.setText(startDateText)

                        // Also true while no end is set (zero), so the first start pick sets the
                        // end exactly one day later.
                        if (startDateTime > endDateTime) {
                            endDateTime = startDateTime + Constants.MILLISECONDS_PER_DAY
                            endDateEditText.setText(DateTimeHelper.stringFromEventDate(endDateTime))
                        }
                    }
                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show()
        }else {
            TimePickerDialog(this@CreateEventActivity, object: OnTimeSetListener {
                override fun onTimeSet(p0: TimePicker?, hourOfDay: Int, minute: Int) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    myCalendar.set(Calendar.MINUTE, (minute / Constants.EVENT_DATE_TIME_INTERVAL_IN_MINUTES) * Constants.EVENT_DATE_TIME_INTERVAL_IN_MINUTES)

                    // An end before the start is refused with a message and the previous end is
                    // kept. myCalendar still holds the refused date.
                    if (startDateTime > DateTimeHelper.utcFromDate(myCalendar.time)){
                        showMessage(getString(R.string.end_date_error))
                    }else{
                        endDateTime = DateTimeHelper.utcFromDate(myCalendar.time)
                        endDateEditText.setText(DateTimeHelper.stringFromEventDate(endDateTime))
                    }
                }
            }, myCalendar.get(Calendar.HOUR_OF_DAY),  myCalendar.get(Calendar.MINUTE), false).show()
        }

    }

    /**
     * The "isCreateSuccess" extra tells the calling activity that an event was created.
     */
    private fun finishWithSuccess() {
        val intent = Intent()
        intent.putExtra("isCreateSuccess", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {

        /**
         * These request codes tell onActivityResult which child screen returned.
         */
        private const val EVENT_TYPE_REQUEST = 563
        private const val EVENT_INVITE_REQUEST = 234
        private const val EVENT_LOCATION_REQUEST = 863

        /**
         * Stores the type under "TYPE", the key onCreate reads and casts.
         */
        fun getIntent(context: Context,type: Enums.EventType): Intent {
            val intent = Intent(context, CreateEventActivity::class.java)
            intent.putExtra("TYPE", type)
            return intent
        }
    }
}
