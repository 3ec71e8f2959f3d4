/*
 * Hosts either the members screen or the settings screen for one event, chosen by boolean extras
 * that the companion's intent factories set. The event and the user's settings arrive as
 * serializable extras and are kept in the event and mySettings properties. While the activity is
 * resumed, two Firestore snapshot listeners keep those properties current and push each event
 * change to the hosted fragment through callback. Both listeners are registered in onResume and
 * removed in onPause, so each resume adds exactly one pair. Activity results are forwarded to
 * whichever fragment sits in the container.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.fragments.MembersFragment
import com.cyvotor.eventphotos.fragments.SettingsFragment
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

class ContainerActivity : BaseActivity() {

    /**
     * The hosted fragment, seen through its update interface; it stays null when neither flag is
     * set or no event was passed, and then updates reach no one.
     */
    private var callback : EventDetailViewActivity.EventDetailCallback? = null
    /**
     * Handle for the event document listener; set in onResume and removed in onPause.
     */
    private var eventListener : ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = null

        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        closeButton?.setOnClickListener{
            // Clears the event held by CameraManager before closing.
            CameraManager.event = null
            finish()
        }
        // The extras are cast back to their types; an extra of another type would throw
        // ClassCastException here.
        intent?.getSerializableExtra("EVENT")?.let { event = it as Event }
        intent?.getSerializableExtra("SETTINGS")?.let { mySettings = it as EventUserSettings }

        // IS_MEMBER is tested first, so if both flags were set the members screen wins; with
        // neither flag, no fragment is added.
        if (intent.getBooleanExtra("IS_MEMBER", false)) {
            // A local copy lets Kotlin smart-cast the mutable property to non-null.
            val event = event
            if (event != null) {
                val membersFragment = MembersFragment.newInstance(event, mySettings)
                setTitleImage(R.drawable.title_members,100)
                callback = membersFragment
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer57, membersFragment).commit()
                val addGuestButton = findViewById<ImageButton>(R.id.leftImageButton)
                addGuestButton?.setImageResource(R.drawable.add_guest_btn)
                addGuestButton?.setOnClickListener{
                    // The fragment's current settings are read at tap time; when they are null,
                    // the tap does nothing.
                    val settings = membersFragment.settings
                    if(settings != null) {
                        if (settings.role == Enums.EventUserRole.Anonymous.value) {
                            showMessage(getString(R.string.account_required))
                        } else {
                            // 4547: request code for inviting guests
                            startActivityForResult(InviteActivity.newIntent(this, this.event, null), 4547)
                        }
                    }
                }
            }
        } else if (intent.getBooleanExtra("IS_SETTINGS", false)) {
            val event = event
            if (event != null) {
                setTitleImage(R.drawable.title_settings,90)
                val settingsFragment = SettingsFragment.newInstance(event)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer57, settingsFragment).commit()
                callback = settingsFragment
                val addGuestButton = findViewById<ImageButton>(R.id.leftImageButton)
                // In settings mode the left button has no use, so it is hidden rather than left
                // blank.
                addGuestButton?.visibility = View.GONE
            }
        }


    }


    override fun onResume() {
        super.onResume()

        // Updates replace mySettings only when the document exists, and errors are ignored. The
        // new settings are not passed to callback, so the members fragment keeps the settings it
        // was created with.
        mySettingsListener = EventManager.getInstance().configureListenerForEventSettings(event, AccountManager.getInstance().currentUser?.userId, object : EventListener<DocumentSnapshot> {
            override fun onEvent(documentSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    mySettings = documentSnapshot.toObject(EventUserSettings::class.java)
                }
            }
        })

        eventListener = EventManager.getInstance().configureListenerForEvent(event, object : EventListener<DocumentSnapshot> {
            override fun onEvent(documentSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    // The event property is replaced on every snapshot; the id and the location
                    // GeoPoint are then copied onto the object from the snapshot itself.
                    event = documentSnapshot.toObject(Event::class.java)
                    val safeEvent = event
                    if (safeEvent != null) {

                        safeEvent.eventId = documentSnapshot.id
                        if (documentSnapshot.contains("location")) {
                            safeEvent.geoPoint = documentSnapshot.getGeoPoint("location")
                        }
                        callback?.onEventUpdated(safeEvent)
                    }
                }
            }
        })
    }

    override fun onPause() {
        // Removing both registrations here stops updates while the activity is off screen and
        // keeps the next onResume from stacking a second pair.
        mySettingsListener?.remove()
        eventListener?.remove()
        super.onPause()
    }

    override fun getClassName(): String {
        return ContainerActivity::class.java.simpleName
    }

    /**
     * desiredWidth is passed to GeneralHelper.dpToPixels as a dp value, and the result is
     * truncated to whole pixels.
     */
    private fun setTitleImage(resource : Int, desiredWidth : Int){
        val titleView = findViewById<ImageView>(R.id.titleImage)
        titleView?.setImageResource(resource)
        val params = findViewById<ImageView>(R.id.titleImage)?.layoutParams
        params?.width = GeneralHelper.dpToPixels(this, desiredWidth.toFloat()).toInt()
        // Setting layoutParams again makes the view lay out with the new width; changing the width
        // field alone would not.
        findViewById<ImageView>(R.id.titleImage)?.layoutParams = params
    }


    /**
     * The fragment in the container gets the result as well, for example the invite result from
     * request code 4547.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer57)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }


    companion object {

        /**
         * Builds the members-mode intent; the event and the settings both travel as serializable
         * extras.
         */
        fun startMembersFragmentIntent(context: Context, event: Event?, settings: EventUserSettings?): Intent {
            val intent = Intent(context, ContainerActivity::class.java)
            intent.putExtra("IS_MEMBER", true)
            intent.putExtra("EVENT", event)
            intent.putExtra("SETTINGS", settings)
            return intent
        }

        /**
         * Puts no SETTINGS extra, so mySettings keeps its prior value until the settings listener
         * delivers a snapshot.
         */
        fun startSettingsFragmentIntent(context: Context, event: Event?): Intent {
            val intent = Intent(context, ContainerActivity::class.java)
            intent.putExtra("IS_SETTINGS", true)
            intent.putExtra("EVENT", event)
            return intent
        }
    }
}
