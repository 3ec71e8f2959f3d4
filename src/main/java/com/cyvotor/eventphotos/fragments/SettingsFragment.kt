/*
 * Shows the settings of one event and lets the user edit them, then locks the screen down to match
 * the current user's role in that event. onViewCreated reads the event from the arguments and
 * hides the admin-only controls. It then wires the name field, switches and buttons, binds the
 * event's fields and image, and starts a live Firestore listener on the user's settings for the
 * event; each snapshot enables or disables controls by role. The event sits in the fragment's
 * event property, which started activities, refresh bus events and detail callbacks replace. Both
 * date pickers share one Calendar and one date-set listener, which tells start from end by the
 * picker's tag.
 */
package com.cyvotor.eventphotos.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.EventTypeActivity
import com.cyvotor.eventphotos.activities.FreeLimitPromptActivity
import com.cyvotor.eventphotos.activities.LocationActivity
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.extensions.LatoBoldTextView
import com.cyvotor.eventphotos.extensions.LatoButton
import com.cyvotor.eventphotos.extensions.LatoRegularTextView
import com.cyvotor.eventphotos.extensions.RobotoBoldSwitchCompat
import com.cyvotor.eventphotos.extensions.RobotoEditText
import com.cyvotor.eventphotos.extensions.RobotoRegularTextView
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventTemplate
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration

import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Acting as EventDetailViewActivity.EventDetailCallback lets the host activity push an updated
 * event in through onEventUpdated.
 */
class SettingsFragment : BaseFragment(), EventDetailViewActivity.EventDetailCallback {
    /**
     * Registration returned when initializeSettings starts the settings listener. It is kept so
     * onDestroyView can remove it, because the callback calls requireView, which throws once the
     * view is gone.
     */
    private var settingsListener: ListenerRegistration? = null
    /**
     * Address picked in LocationActivity and stored by onActivityResult. While it is non-null,
     * bindEventOnView prefers it over the event's stored location and copies its formatted text
     * into event.address.
     */
    var pendingAddress: Address? = null
    /**
     * Coordinates of the most recently applied pendingAddress, written both in bindEventOnView and
     * in onActivityResult.
     */
    private var selectedLocation: GeoPoint? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the Event that newInstance stores under "EVENT". When it is null, only the hiding
        // steps below run, and no listener, binding or settings query is set up.
        val event = arguments?.get("EVENT") as Event?
        this.event = event

        // These controls start hidden. Only the Admin branch of the settings callback shows the
        // image button and the save container again, so other roles never see them, even before
        // the first snapshot arrives.
        requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.eventImageOverlayView).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE
        // Capitalises the first letter of each sentence on the soft keyboard for the event name.
        requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        if (event != null) {
            // Tapping anywhere in the name row focuses the text field and forces the soft keyboard
            // open, so the whole row acts like the field.
            requireView().findViewById<LinearLayout>(R.id.eventNameContainer).setOnClickListener {
                requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).requestFocus()
                val imm: InputMethodManager =
                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            // The watcher and the three switch listeners below capture the event passed in here.
            // The download-and-share lambda reads this.event at the moment of the toggle, so after
            // the property is replaced they can refer to different objects.
            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText)
                .addTextChangedListener(EventTitleWatcher(event, this))
            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch)
                .setOnCheckedChangeListener(LockedCheckedListener(event))
            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch)
                .setOnCheckedChangeListener(AllowInvitesCheckedListener(event))
            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch)
                .setOnCheckedChangeListener(RequireModerationCheckedListener(event))
            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.notificationsSwitch)
                .setOnCheckedChangeListener(NotificationsToggleListener(event, this))
            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch)
                .setOnCheckedChangeListener { compoundButton, allow ->
                    EventManager.getInstance().configureSharingOption(this.event,
                        AccountManager.getInstance().currentUser, allow, EmptyCompletionListener())
                }
            requireView().findViewById<LatoButton>(R.id.deleteEventButton)
                .setOnClickListener(CanDeleteClickListener(this))
            requireView().findViewById<Button>(R.id.saveButton)
                .setOnClickListener(SaveEventClickListener(this))

            if ("prod" == "dev" || "prod" == "staging" || "prod" == "prod") {
                requireView().findViewById<LinearLayout>(R.id.debugInfoContainer).visibility =
                    View.VISIBLE;
                // Shows the event id upper-cased with the default locale. The !! throws if the
                // event has no id.
                requireView().findViewById<LatoBoldTextView>(R.id.debugEventIdTextView).text =
                    "Identifier:  " + event.eventId!!.uppercase(Locale.getDefault())

                val deleteContainer =
                    requireView().findViewById<LinearLayout>(R.id.deleteEventContainer);
                // The 100-pixel bottom margin goes to the debug info block rather than the delete
                // container: the delete container's bottom margin is set to 0 and the debug block
                // below it gets 100.
                val containerParams = deleteContainer.layoutParams as LinearLayout.LayoutParams;
                containerParams.setMargins(
                    containerParams.leftMargin, containerParams.topMargin,
                    containerParams.rightMargin, 0
                );
                deleteContainer.layoutParams = containerParams

                val infoContainerParams =
                    requireView().findViewById<LinearLayout>(R.id.debugInfoContainer).layoutParams as LinearLayout.LayoutParams;
                infoContainerParams.setMargins(
                    infoContainerParams.leftMargin, infoContainerParams.topMargin,
                    infoContainerParams.rightMargin, 100
                );
                requireView().findViewById<LinearLayout>(R.id.debugInfoContainer).layoutParams =
                    infoContainerParams
            } else {
                requireView().findViewById<LinearLayout>(R.id.debugInfoContainer).visibility =
                    View.GONE;

                val deleteContainer =
                    requireView().findViewById<LinearLayout>(R.id.deleteEventContainer);
                val containerParams = deleteContainer.layoutParams as LinearLayout.LayoutParams;
                containerParams.setMargins(
                    containerParams.leftMargin, containerParams.topMargin,
                    containerParams.rightMargin, 100
                );
                deleteContainer.layoutParams = containerParams
            }
            // Asset selection is wired here, but the button stays hidden until the settings
            // callback finds an Admin role.
            requireView().findViewById<ImageButton>(R.id.customImageButton)
                .setOnClickListener(AssetSelectionClickListener(this))

            // Binding runs before the settings listener starts. The role-based enabling and hiding
            // in the callback therefore has the last word over what bindEventOnView set.
            bindEventOnView(event)
            bindEventImage()

            initializeSettings(event)
        }
    }


    /**
     * Listens to the current user's settings document for this event and applies it to the view on
     * every change. A null snapshot changes nothing. An existing document selects a layout by
     * role. A missing document, or a role matching none of Admin, Member, Viewer or Anonymous,
     * gets the fully read-only layout. The user id passed in is null when no account is loaded.
     */
    private fun initializeSettings(event: Event) {
        // Firestore delivers snapshot callbacks on the main thread by default, which the direct
        // view updates below rely on.
        settingsListener = EventManager.getInstance()
            .configureListenerForEventSettings(event, AccountManager.getInstance().currentUser?.userId, object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                    // Firestore passes a null snapshot together with an error. The error is
                    // dropped, and the view keeps its current state.
                    if(snapshot == null) return

                    if(snapshot.exists()){
                        // Stored on the fragment, so later code sees the newest settings. If
                        // mapping yields null, the callback stops before touching the view.
                        settings = snapshot.toObject(EventUserSettings::class.java)
                        if(settings == null) return

                        // The mapped object is given the document id from the snapshot, because
                        // the id is not one of the document's fields.
                        settings!!.settingsId = snapshot.id

                        // Assigning isChecked runs the checked-change listeners set in
                        // onViewCreated whenever the state actually changes. A snapshot that flips
                        // these switches therefore also passes through NotificationsToggleListener
                        // and configureSharingOption.
                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.notificationsSwitch).isChecked = settings!!.isEnableNotifications
                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch).isChecked = settings!!.isAllowDownloadAndShare

                        // Admin turns on editing of the name, the date rows and the three event
                        // switches, colours the date text white, and shows save, delete and the
                        // image button. The lock uploads row appears only while the event has not
                        // expired.
                        if(settings!!.role == Enums.EventUserRole.Admin.value){
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = true
                            requireView().findViewById<LinearLayout>(R.id.startDateContainer).isEnabled = true
                            requireView().findViewById<LinearLayout>(R.id.endDateContainer).isEnabled = true
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText)
                                .setTextColor(ContextCompat.getColor(activity!!, android.R.color.white))
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText)
                                .setTextColor(ContextCompat.getColor(activity!!, android.R.color.white))

                            if(this@SettingsFragment.event?.hasExpired() == true){
                                requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.GONE
                            } else {
                                requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.VISIBLE
                            }
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = true
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = true
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = true

                            // Both the Firebase user and the app account must be present for the
                            // delete checks. If either is null, delete stays visible as set just
                            // below.
                            val firebaseUser = FirebaseAuth.getInstance().currentUser
                            val user = AccountManager.getInstance().currentUser
                            requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.VISIBLE

                            // Delete is hidden when the event id equals the user's uid or the user is not the owner
                            if (firebaseUser != null && user != null) {
                                // The id match ignores case, while the owner match below is exact.
                                // For example, an owner id that differs from userId only in letter
                                // case still hides delete. A null userId throws at the !!.
                                if (this@SettingsFragment.event?.eventId?.compareTo(firebaseUser.uid, true) == 0) {
                                    requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                                } else {
                                    val ownerId = this@SettingsFragment.event?.ownerId
                                    if (ownerId == null || ownerId.compareTo(user.userId!!) != 0) {
                                        requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                                    }
                                }
                            }
                            
                            requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.VISIBLE
                        } else if(settings!!.role == Enums.EventUserRole.Member.value){
                            // Member disables and greys the name and date fields and the three
                            // event switches, hides delete, save and the image button, and drops
                            // the options menu. Unlike the read-only roles below, it keeps
                            // download-and-share enabled and the switch rows visible.
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).isEnabled = false
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))

                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = false
                            requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE

                            requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
                            // This clears the menu that bindEventOnView may have turned on for the
                            // owner, so an owner whose role is not Admin loses it once settings
                            // arrive.
                            setHasOptionsMenu(false)
                        } else if(settings!!.role == Enums.EventUserRole.Viewer.value){
                            // Viewer gets Member's restrictions, plus a disabled
                            // download-and-share switch and hidden allow-guests, auto-approve and
                            // lock-uploads rows.
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).isEnabled = false
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))

                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch).isEnabled = false
                            requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE

                            requireView().findViewById<FrameLayout>(R.id.eventAllowGuestsContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.eventAutoApproveContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.GONE
                            requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
                            setHasOptionsMenu(false)
                        } else if(settings!!.role == Enums.EventUserRole.Anonymous.value){
                            // Anonymous gets exactly the same read-only layout as Viewer.
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).isEnabled = false
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))

                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch).isEnabled = false
                            requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE

                            requireView().findViewById<FrameLayout>(R.id.eventAllowGuestsContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.eventAutoApproveContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.GONE
                            requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
                            setHasOptionsMenu(false)
                        } else {
                            // Any other role value falls back to the same read-only layout as
                            // Viewer.
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).isEnabled = false
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).isEnabled = false
                            requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                            requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).setTextColor(
                                ContextCompat.getColor(activity!!, R.color.uneditableTextColor))

                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = false
                            requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch).isEnabled = false
                            requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE

                            requireView().findViewById<FrameLayout>(R.id.eventAllowGuestsContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.eventAutoApproveContainer).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.GONE
                            requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
                            setHasOptionsMenu(false)
                        }
                    } else {
                        // With no settings document for this user, the same read-only layout
                        // applies, so nothing is editable without one.
                        requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).isEnabled = false
                        requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).isEnabled = false
                        requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).isEnabled = false
                        requireView().findViewById<RobotoEditText>(R.id.eventNameEditText).setTextColor(
                            ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                        requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).setTextColor(
                            ContextCompat.getColor(activity!!, R.color.uneditableTextColor))
                        requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).setTextColor(
                            ContextCompat.getColor(activity!!, R.color.uneditableTextColor))

                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch).isEnabled = false
                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch).isEnabled = false
                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch).isEnabled = false
                        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.downloadAndShareSwitch).isEnabled = false
                        requireView().findViewById<LinearLayout>(R.id.deleteEventContainer).visibility = View.GONE
                        requireView().findViewById<FrameLayout>(R.id.saveContainer).visibility = View.GONE

                        requireView().findViewById<FrameLayout>(R.id.eventAllowGuestsContainer).visibility = View.GONE
                        requireView().findViewById<FrameLayout>(R.id.eventAutoApproveContainer).visibility = View.GONE
                        requireView().findViewById<FrameLayout>(R.id.lockUploadsContainerc).visibility = View.GONE
                        requireView().findViewById<ImageButton>(R.id.customImageButton).visibility = View.GONE
                        setHasOptionsMenu(false)
                    }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the registration stops further snapshots from reaching a callback that calls
        // requireView on a destroyed view.
        settingsListener?.remove()
    }


    /**
     * Copies the event's title, dates, location and switch states into the view and sets the click
     * handlers for the date and location rows. Dates and location appear only for the Event and
     * Location types, and 0 marks an unset date. onEventUpdated runs it again, which reassigns the
     * same handlers.
     */
    private fun bindEventOnView(event: Event?) {
        if (event == null) return

        requireView().findViewById<LatoBoldTextView>(R.id.previewTitleTextView)?.text = event.title
        requireView().findViewById<RobotoEditText>(R.id.eventNameEditText)?.setText(event.title)
        requireView().findViewById<LatoBoldTextView>(R.id.previewTitleTextView)?.text = event.title

        // bind event date and location fields
        if (event.type == Enums.EventType.Event.value || event.type == Enums.EventType.Location.value) {
            // Preview date trace: with start 0, the preview is left untouched. With start set and
            // end 0 or equal to start, it shows just the start string. With both set and
            // different, it shows "start - end".
            if (event.startDateTime != 0L) {
                var dateString = DateTimeHelper.stringFromEventDate(event.startDateTime)
                if (event.endDateTime != 0L) {
                    if (event.startDateTime != event.endDateTime) {
                        dateString += " - " + DateTimeHelper.stringFromEventDate(event.endDateTime)
                    }
                }
                requireView().findViewById<LatoRegularTextView>(R.id.previewDateTextView)?.text = dateString
            }

            // Each date field shows its own value, or its row is hidden when the value is 0.
            // Nothing in this code makes a hidden row visible again.
            if (event.startDateTime != 0L) {
                requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText)?.text =
                    DateTimeHelper.stringFromEventDate(event.startDateTime)
            } else {
                requireView().findViewById<LinearLayout>(R.id.startDateContainer)?.visibility =
                    View.GONE
            }
            if (event.endDateTime != 0L) {
                requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText)?.text =
                    DateTimeHelper.stringFromEventDate(event.endDateTime)
            } else {
                requireView().findViewById<LinearLayout>(R.id.endDateContainer)?.visibility =
                    View.GONE
            }

            // A picked address beats the stored location and is written into event.address here.
            // This write happens only when this method runs, not when the address comes back. In
            // this branch the location container's visibility is left unchanged.
            if (pendingAddress != null) {
                val address = GeneralHelper.getFormattedAddress(pendingAddress!!)
                requireView().findViewById<RobotoRegularTextView>(R.id.locationTextView).text =
                    address
                selectedLocation = GeoPoint(pendingAddress!!.latitude, pendingAddress!!.longitude)
                event.address = address
            } else if (event.geoPoint != null && event.lat != 0.0) {
                requireView().findViewById<FrameLayout>(R.id.eventLocationContainer)?.visibility =
                    View.VISIBLE

                requireView().findViewById<RobotoRegularTextView>(R.id.locationTextView)?.text =
                    event.address
            } else {
                requireView().findViewById<FrameLayout>(R.id.eventLocationContainer)?.visibility =
                    View.GONE
                requireView().findViewById<RobotoRegularTextView>(R.id.locationTextView)
                    ?.setText(R.string.optional)
            }

            // Tapping seeds the shared myCalendar from this.event's current start, so the picker
            // opens on that day. The "start" tag tells the shared date listener which field to
            // update.
            requireView().findViewById<LinearLayout>(R.id.startDateContainer)?.setOnClickListener { view ->
                context?.let { context ->
                    myCalendar.time = DateTimeHelper.dateFromEventDate(this.event?.startDateTime)

                    val picker = DatePickerDialog(
                        context,
                        date,
                        myCalendar[Calendar.YEAR],
                        myCalendar[Calendar.MONTH],
                        myCalendar[Calendar.DAY_OF_MONTH]
                    )
                    picker.datePicker.tag = "start"
                    GeneralHelper.closeKeyboard(view)
                    picker.show()
                }
            }

            // Same as the start row, but it reads endDateTime and tags the picker "end".
            requireView().findViewById<LinearLayout>(R.id.endDateContainer)?.setOnClickListener { view ->
                context?.let { context ->
                    myCalendar.time = DateTimeHelper.dateFromEventDate(this.event?.endDateTime)

                    val picker = DatePickerDialog(
                        context,
                        date,
                        myCalendar[Calendar.YEAR],
                        myCalendar[Calendar.MONTH],
                        myCalendar[Calendar.DAY_OF_MONTH]
                    )
                    picker.datePicker.tag = "end"
                    GeneralHelper.closeKeyboard(view)
                    picker.show()
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.startDateContainer)?.visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.endDateContainer)?.visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.eventLocationContainer)?.visibility =
                View.GONE

            // Device events also hide the notification row.
            if (event.type == Enums.EventType.Device.value) {
                requireView().findViewById<FrameLayout>(R.id.notificationContainerc)?.visibility =
                    View.GONE
            }
        }

        // Opens LocationActivity with the event's lat and lng as they were at bind time. The
        // chosen address comes back in onActivityResult under EVENT_LOCATION_REQUEST.
        requireView().findViewById<FrameLayout>(R.id.eventLocationContainer)?.setOnClickListener {
            startActivityForResult(
                LocationActivity.getIntent(context, event.lat, event.lng),
                EVENT_LOCATION_REQUEST
            )
        }


        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.lockUploadsSwitch)?.isChecked =
            event.isLocked
        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.allowInvitesSwitch)?.isChecked =
            event.isAllowInvites
        // Auto-approve shows the inverse of isRequireModeration: when moderation is required, the
        // switch is off.
        requireView().findViewById<RobotoBoldSwitchCompat>(R.id.autoApproveSwitch)?.isChecked =
            !event.isRequireModeration

        // The options menu is turned on only for the owner. The settings callback turns it off
        // again for any role other than Admin.
        if (event.ownerId == AccountManager.getInstance().currentUser?.userId) {
            setHasOptionsMenu(true)
        }
    }

    /**
     * Fills the event type row with either "purchased" or the number of free uploads left, and
     * sets what a tap on the row does. It runs when onResume finishes loading photos and after an
     * upgrade result, and returns at once without an event.
     */
    private fun calculateFreePhotos() {
        if (this.event == null) return

        val event = this@SettingsFragment.event

        // A non-null purchaseId takes the purchased path. Only the owner can then open the
        // purchase history from the row.
        if (event?.purchaseId != null) {
            requireView().findViewById<RobotoEditText>(R.id.eventTypeEditText)?.setText(R.string.purchased)
            requireView().findViewById<ImageView>(R.id.eventTypeAccessoryImageView)?.visibility =
                View.VISIBLE

            if (event.isOwner()) {
                requireView().findViewById<LinearLayout>(R.id.eventTypeContainer)
                    ?.setOnClickListener(OpenPurchaseHistoryClickListener(this.event!!, this))
            }
        } else {
            // Anonymous accounts use the anonymous per-stream limit from ConfigManager, and other
            // accounts use the free-stream limit. A null limit throws at the !! below.
            val uploads = event?.assets?.size ?: 0
            var freePhotos =
                ConfigManager.getInstance().maxAnonymousUploadsPerStream
            if (!AccountManager.getInstance().isAnonymousAccount) {
                freePhotos = ConfigManager.getInstance().maxUploadsPerFreeStream
            }

            requireView().findViewById<ImageView>(R.id.eventTypeAccessoryImageView)?.visibility =
                View.VISIBLE
            // Remaining = limit minus asset count, floored at zero. For example, a limit of 10
            // with 4 assets shows 6, and with 12 assets gives -2, shown as 0.
            var remaining = freePhotos!! - uploads
            if (remaining < 0) {
                remaining = 0
            }

            requireView().findViewById<RobotoEditText>(R.id.eventTypeEditText)
                ?.setText(resources.getQuantityString(R.plurals.remaining_photos, remaining.toInt(), remaining.toInt()))
            // Non-owners see the row at half alpha with grey text, and their taps do nothing
            // because the handler checks isOwner.
            if (!event?.isOwner()!!) {
                requireView().findViewById<ImageView>(R.id.eventTypeAccessoryImageView)?.alpha =
                    0.5f
                requireView().findViewById<RobotoEditText>(R.id.eventTypeEditText)
                    .setTextColor(Color.GRAY)
            }
            requireView().findViewById<LinearLayout>(R.id.eventTypeContainer)
                ?.setOnClickListener {
                    event?.let { event ->
                        activity?.let { activity ->
                            if (event.isOwner) {
                                // An anonymous owner gets the account-required prompt instead of
                                // the upgrade screen. The upgrade screen's returned event is
                                // handled under EVENT_UPGRADE_REQUEST.
                                if (AccountManager.getInstance().isAnonymousAccount) {
                                    GeneralHelper.showAccountRequiredPrompt(activity)
                                } else {
                                    startActivityForResult(
                                        FreeLimitPromptActivity.getIntent(context, event),
                                        EVENT_UPGRADE_REQUEST
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * When the event has a primary photo, it is fetched asynchronously and BindEventImageListener
     * receives it. Without one, the template's image and name are applied at once. With no event,
     * nothing happens.
     */
    private fun bindEventImage() {
        event?.let { event ->
            if (event.primaryPhotoId != null) {
                EventManager.getInstance()
                    .getAssetById(event, event.primaryPhotoId, BindEventImageListener(event, this))
            } else {
                updateImageOnTemplate(event)
            }
        }
    }

    /**
     * Looks up the template by the event's templateID and loads its image into the template image
     * view with Glide, attaching TemplateImageRequestListener. The template name goes into
     * eventTypeEditText, the same field calculateFreePhotos writes, so whichever runs last decides
     * the text. Nothing changes when no template matches.
     */
    fun updateImageOnTemplate(event: Event?) {
        val template = EventManager.getInstance().getTemplateForID(event?.templateID)
        template?.let { template ->
            if (template.imageUrl != null) {
                context?.let { context ->
                    if (requireView().findViewById<ImageView>(R.id.eventTemplateImageView) != null) {
                        Glide.with(context).load(template.imageUrl)
                            .listener(TemplateImageRequestListener(context, template.imageUrl, this))
                            .into(requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                    }
                }
            }
            requireView().findViewById<RobotoEditText>(R.id.eventTypeEditText)?.setText(template.name)
        }
    }

    override fun onResume() {
        super.onResume()

        // Photos are reloaded on every resume and the free count is recalculated afterwards, so
        // uploads made while away are counted. An answer that comes after the view is gone is left
        // unused.
        event?.let { event ->
            EventManager.getInstance().getPhotosFromEvent(event, CompletionListener { if (view != null) calculateFreePhotos() })
        }
    }

    @Subscribe
    fun onEvent(event: UIEvents) {
        // Only UI_REFRESH events whose payload is an Event replace the stored event. The view is
        // not rebound here, so the new values appear only on the next bind or recalculation.
        if (event.event == UIEvents.Event.UI_REFRESH && event.payLoad != null && event.payLoad is Event) {
            this.event = event.payLoad as Event
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to CameraManager first, then the request code is matched. Each branch
        // acts only when the returned intent carries the expected extra.
        CameraManager.onActivityResult(context, requestCode, resultCode, data)

        if (requestCode == EVENT_TYPE_REQUEST) {
            // A chosen template shows its image at once, with ColorFromImageListener attached to
            // the load. templateID is set even when the template has no image URL.
            val template = data?.getSerializableExtra(EventTypeActivity.TEMPLATE) as? EventTemplate

            if (template != null) {
                if (template.imageUrl != null) {
                    context?.let { context ->
                        Glide.with(context).load(template.imageUrl)
                            .listener(ColorFromImageListener(template.imageUrl, this))
                            .into(requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                    }
                }

                event?.templateID = template.templateId
            }
        } else if (requestCode == EVENT_LOCATION_REQUEST) {
            if (data != null) {
                // The picked address is shown right away and its coordinates kept. It reaches
                // event.address only on the next bindEventOnView.
                pendingAddress = data.getParcelableExtra("ADDRESS") as Address?

                if (pendingAddress != null) {
                    val address = GeneralHelper.getFormattedAddress(pendingAddress!!)
                    requireView().findViewById<RobotoRegularTextView>(R.id.locationTextView).text =
                        address
                    selectedLocation =
                        GeoPoint(pendingAddress!!.latitude, pendingAddress!!.longitude)
                }
            }
        } else if (requestCode == CameraManager.IMAGE_FROM_EVENT) {
            if (data != null) {
                // The image result replaces the whole event with the one sent back under "EVENT",
                // then reloads only the image.
                val updatedEvent =
                    data.getSerializableExtra("EVENT") as? Event
                if (updatedEvent != null) {
                    event = updatedEvent
                    bindEventImage()
                }
            }
        } else if (requestCode == EVENT_UPGRADE_REQUEST) {
            if (data != null) {
                // The upgrade result likewise replaces the event, then recomputes only the
                // free-upload row.
                val updatedEvent =
                    data.getSerializableExtra("EVENT") as? Event
                if (updatedEvent != null) {
                    event = updatedEvent
                    calculateFreePhotos()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permission results are forwarded together with the host activity, which is null if the
        // fragment is detached.
        CameraManager.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Rebinds the view from the given event without assigning it to this.event.
     */
    override fun onEventUpdated(event: Event) {
        bindEventOnView(event)
    }

    /**
     * These two callbacks do nothing on this screen.
     */
    override fun onAssetAdded(asset: EventAsset) {}
    override fun onJobProccessed(isSuccess: Boolean) {}


    /**
     * Shared by both date pickers. The tapped row seeds it before the picker shows, and the
     * listener below overwrites its year, month and day. Its time of day stays as seeded.
     */
    private val myCalendar = Calendar.getInstance()
    /**
     * Converts the picked day with DateTimeHelper.utcFromDate. A start later than the end pushes
     * the end to start plus Constants.MILLISECONDS_PER_DAY; for example, start 5000 with end 3000
     * gives an end of 5000 plus that constant. An unset end of 0 is pushed the same way. An end
     * earlier than the start is refused with a message, and the old end stays.
     */
    private val date =
        DatePickerDialog.OnDateSetListener { picker, year, monthOfYear, dayOfMonth ->
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = monthOfYear
            myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

            //when the date is set check to see if start or end date is returned
            if (picker.tag == "start") {
                event?.let { event ->
                    event.startDateTime = DateTimeHelper.utcFromDate(myCalendar.time)
                    val dateString = DateTimeHelper.stringFromEventDate(event.startDateTime)
                    requireView().findViewById<RobotoRegularTextView>(R.id.startDateEditText).text =
                        dateString
                    // The preview shows only the start here, even when an end date exists, until
                    // the view is rebound.
                    requireView().findViewById<LatoRegularTextView>(R.id.previewDateTextView).text =
                        dateString

                    if (event.startDateTime!! > event.endDateTime!!) {
                        event.endDateTime =
                            event.startDateTime!! + Constants.MILLISECONDS_PER_DAY
                        requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).text =
                            DateTimeHelper.stringFromEventDate(event.endDateTime)
                    }
                }
            } else {
                event?.let { event ->
                    if (event.startDateTime!! > DateTimeHelper.utcFromDate(
                            myCalendar.time
                        )
                    ) {
                        // For example, start 5000 with a picked end of 4000 shows end_date_error
                        // and leaves endDateTime unchanged.
                        showMessage(getString(R.string.end_date_error))
                    } else {
                        event.endDateTime = DateTimeHelper.utcFromDate(myCalendar.time)
                        requireView().findViewById<RobotoRegularTextView>(R.id.endDateEditText).text =
                            DateTimeHelper.stringFromEventDate(event.endDateTime)
                    }
                }
            }
        }

    companion object {
        /**
         * Each request code tells apart a different started activity in onActivityResult, so all
         * of them must stay distinct, including CameraManager.IMAGE_FROM_EVENT.
         */
        val EVENT_TYPE_REQUEST = 563
        val EVENT_LOCATION_REQUEST = 564
        val EVENT_UPGRADE_REQUEST = 565

        /**
         * Stores the event serialised under "EVENT", the key onViewCreated reads back. The event
         * must therefore be Serializable.
         */
        fun newInstance(param1: Event): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putSerializable("EVENT", param1)
            fragment.arguments = args
            return fragment
        }
    }
}
