/*
 * Shows one event member's profile and lets the signed-in user change that member's role, remove
 * them, or leave the event. onCreate reads the Event and EventUser extras written by newIntent,
 * fills in the avatar and name, and wires the post and remove buttons. onResume attaches a
 * listener on the signed-in user's own settings for the event; each snapshot decides which role
 * and removal controls to show, then fetches the viewed member's settings to tick the matching
 * checkbox and wire role changes. onPause removes that listener, so a new one is attached on every
 * resume.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.EventListener
import kotlinx.android.synthetic.main.activity_member_detail.*

class MemberDetailActivity : BaseActivity() {

    // The member being shown, read from the EVENTUSER extra; if it is null, the avatar and name
    // are left unset.
    var eventUser: EventUser? = null
    // Starts false and is only ever set to true, by the settings listener in onResume.
    var isLeaveEventMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_detail)
        setupToolbar()
        setupBackButton()
        title = null

        // The keys must match the ones newIntent writes; a missing extra casts to null.
        event = intent.getSerializableExtra("EVENT") as Event?
        eventUser = intent.getSerializableExtra("EVENTUSER") as EventUser?
        postEditText.setOnClickListener {
            val intent : Intent = FragmentContainerActivity.newIntentForGalleryWithFilter(this,
                event, eventUser)
            // The request code 2345 is the one onActivityResult checks for before handling the
            // gallery's result.
            startActivityForResult(intent, 2345)
        }
        eventUser?.let{eventUser ->
             eventUser.avatarURL?.let {
                Glide.with(this).load(it).into(avatarImageView)
            }
            displayNameTextView.text = eventUser.username
        }

        removeUserbutton.setOnClickListener {
            val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
            if (isLeaveEventMode){
                alertDialog.setMessage(getString(R.string.sure_leave_album))
            }else{
                alertDialog.setMessage(getString(R.string.sure_remove_member))
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                showLoading()
                // A non-null responseOne counts as success; a null responseOne only hides the
                // progress and leaves the screen open.
                EventManager.instance.removeUser(this@MemberDetailActivity, event, eventUser, object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                        hideProgress()
                        if (responseOne != null){
                            if (isLeaveEventMode){
                                val intent = Intent(this@MemberDetailActivity, MainActivity::class.java)
                                // In leave mode the user has left the event, so MainActivity is
                                // started with CLEAR_TOP; removing someone else just finishes back
                                // to the caller.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }else{
                                finish()
                            }
                        }
                    }

                    // On failure the error is shown and the screen stays as it was.
                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                        showMessage(errorMessage)
                    }

                })
            })
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            alertDialog.show()
        }

    }

    override fun onResume() {
        super.onResume()
        // The listener fires on every change to the signed-in user's settings, so visibility is
        // recomputed each time; both containers are reset to VISIBLE first so a previous pass's
        // hiding does not stick.
        mySettingsListener = EventManager.instance.configureListenerForEventSettings(event, AccountManager.instance.currentUser?.userId, EventListener { documentSnapshot, _ ->
            mySettings = documentSnapshot?.toObject(EventUserSettings::class.java)
            // isAdmin describes the signed-in user, while isCreator and myAccount describe the
            // member being viewed.
            val isAdmin = (mySettings != null && mySettings?.role == Enums.EventUserRole.Admin.value)
            val isCreator = eventUser?.userId == event?.ownerId
            val myAccount = eventUser?.userId == AccountManager.instance.currentUser?.userId
            roleContainer.visibility = View.VISIBLE
            removeUserContainer.visibility = View.VISIBLE
            // Outcomes: viewing yourself as the admin owner hides both boxes; as a non-owner admin
            // it keeps the role box and switches to leave mode; as a non-admin it hides the role
            // box and switches to leave mode. Viewing someone else hides removal when they are the
            // owner.
            if (myAccount) {
                if (isAdmin) {
                    // check if Im Creator, hide the role box
                    if (isCreator){
                        roleContainer.visibility = View.GONE
                        removeUserContainer.visibility = View.GONE
                    }else{
                        isLeaveEventMode = true
                        removeUserbutton.setText(getString(R.string.leave_event))
                        leaveInfoTextView.setText(getString(R.string.leave_event_info))
                    }
                } else {
                    // show lbl leave event
                    roleContainer.visibility = View.GONE
                    // Set when the signed-in user, other than the owner, is viewing their own
                    // entry. It switches the confirm text and the post-removal navigation.
                    isLeaveEventMode = true
                    removeUserbutton.setText(getString(R.string.leave_event))
                    leaveInfoTextView.setText(getString(R.string.leave_event_info))
                }
            } else {
                // The event owner cannot be removed by another user.
                if (event?.ownerId == eventUser?.userId){
                    removeUserContainer.visibility = View.GONE
                }
            }
            // Runs after the cases above. Example: a non-admin viewing another member ends with
            // both the role and removal boxes hidden, while one viewing themselves keeps only
            // removal.
            if (!isAdmin) {
                roleContainer.visibility = View.GONE
                if (!myAccount){
                    removeUserContainer.visibility = View.GONE
                }
            }
            // Runs on every settings snapshot; each set...Listener call replaces the handler from
            // the previous pass rather than adding another.
            EventManager.instance.getUserSettingsById(event, eventUser?.userId, object : CompletionListenerTwoResponse<Boolean?, EventUserSettings?> {
                override fun onResponse(responseOne: Boolean?, responseTwo: EventUserSettings?) {

                        if (responseTwo != null) {
                            val settings = responseTwo
                            // A role that matches none of the three values leaves the checkboxes
                            // unchanged.
                            if (settings.role == Enums.EventUserRole.Admin.value){
                                setCheckAdmin()
                            }else if (settings.role == Enums.EventUserRole.Member.value){
                                setCheckMember()
                            }else if (settings.role == Enums.EventUserRole.Viewer.value){
                                setCheckViewer()
                            }
                            adminEditText.setOnClickListener {
                                checkAdmin(settings)
                            }
                            // Only ticking a box triggers a change; unticking it does nothing.
                            checkBoxAdmin.setOnCheckedChangeListener { compoundButton, isChecked ->
                                if (isChecked){
                                    checkAdmin(settings)
                                }
                            }
                            memberEditText.setOnClickListener {
                                checkMember(settings)
                            }
                            checkBoxMember.setOnCheckedChangeListener { compoundButton, isChecked ->
                                if (isChecked){
                                    checkMember(settings)
                                }
                            }
                            viewerEditText.setOnClickListener {
                                checkViewer(settings)
                            }
                            checkBoxViewer.setOnCheckedChangeListener { compoundButton, isChecked ->
                                if (isChecked){
                                    checkViewer(settings)
                                }
                            }
                        }

                }

                override fun onFailure(errorMessage: String?) {
                    // The failure is only printed, so the checkboxes stay unticked and no role
                    // handlers are wired.
                    print(errorMessage)
                }
            })
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_close -> closeAndBackEventDetail()
        }
        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    // The role on the shared settings object is changed before the update is confirmed; the
    // checkboxes are only synced by setCheckAdmin on success.
    internal fun checkAdmin(settings: EventUserSettings) {
        showLoading()
        settings.role = Enums.EventUserRole.Admin.value
        EventManager.instance.updateEventSettings(event, eventUser, settings, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()
                if (success){
                    setCheckAdmin()
                }
            }

        })
    }

    internal fun checkMember(settings: EventUserSettings) {
        // The owner's role cannot be lowered to member; the box the user just ticked is unticked
        // and a message is shown. checkAdmin has no such guard.
        if (event?.ownerId == eventUser?.userId ){
            checkBoxMember.isChecked = false
            showMessage(getString(R.string.not_allowed_permission_change))
            return
        }
        showLoading()
        settings.role = Enums.EventUserRole.Member.value
        EventManager.instance.updateEventSettings(event, eventUser, settings, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()
                if (success){
                    setCheckMember()
                }
            }

        })

    }

    internal fun checkViewer(settings: EventUserSettings) {
        // Same owner guard as checkMember, for the viewer role.
        if (event?.ownerId == eventUser?.userId ){
            checkBoxViewer.isChecked = false
            showMessage(getString(R.string.not_allowed_permission_change))
            return
        }
        showLoading()
        settings.role = Enums.EventUserRole.Viewer.value
        EventManager.instance.updateEventSettings(event, eventUser, settings, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                hideProgress()
                if (success){
                    setCheckViewer()
                }
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Stops snapshots while paused; onResume attaches a new listener.
        mySettingsListener?.remove()
    }

    // Ticks only the admin box, and labels an owner as creator rather than admin, e.g. ownerId
    // equal to the member's userId gives "(creator)".
    internal fun setCheckAdmin(){
        // toLowerCase() uses the default locale.
        userRoleTextView.text = "(${getString(R.string.admin).toLowerCase()})"
        eventUser?.let{
            if (event != null && event?.ownerId == it.userId){
                userRoleTextView.text = "(${getString(R.string.creator).toLowerCase()})"
            }
        }
        checkBoxAdmin.isChecked = true
        checkBoxMember.isChecked = false
        checkBoxViewer.isChecked = false
    }

    // Same as setCheckAdmin for the member role, including the creator label for the owner.
    internal fun setCheckMember(){
        userRoleTextView.text = "(${getString(R.string.member).toLowerCase()})"
        eventUser?.let{
            if (event != null && event?.ownerId == it.userId){
                userRoleTextView.setText("(${getString(R.string.creator).toLowerCase()})")
            }
        }
        checkBoxAdmin.isChecked = false
        checkBoxMember.isChecked = true
        checkBoxViewer.isChecked = false
    }

    // Unlike the other two, this has no creator label, since the owner cannot be set to viewer
    // through checkViewer.
    internal fun setCheckViewer(){
        userRoleTextView.text = "(${getString(R.string.viewer).toLowerCase()})"
        checkBoxAdmin.isChecked = false
        checkBoxMember.isChecked = false
        checkBoxViewer.isChecked = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the gallery launch (2345) are handled, and a null data intent is
        // ignored.
        if (requestCode == 2345 && data != null ){
            // get updated event
            val eventId = event?.eventId
            // Replaces event with the entry in myEvents that has the same eventId; if none
            // matches, event keeps its old value.
            val myEvents = EventManager.instance.myEvents
            for ( ev : Event in myEvents){
                if (ev.eventId == eventId){
                    event = ev
                    break
                }
            }
            // The gallery sets NEED_UPDATE to ask for the event to be refreshed.
            if (data.getBooleanExtra("NEED_UPDATE",false)){
                EventManager.instance.refreshEvent(event)
            }
            if (data.getBooleanExtra(SHOULD_CLOSE,false)){
                // The gallery's close button sent should_close. Reuses the launching intent, so
                // the result carries the EVENT and EVENTUSER extras along with back=true.
                val resultIntent = intent
                resultIntent.putExtra("back",true)
                setResult(Activity.RESULT_OK,resultIntent)
                finish()
            }
        }
    }


    companion object {
        /**
         * The keys written here are the ones onCreate reads back with getSerializableExtra.
         */
        fun newIntent(context: Context?, event: Event?, eventUser: EventUser?): Intent {
            val intent: Intent = Intent(context, MemberDetailActivity::class.java)
            intent.putExtra("EVENT", event)
            intent.putExtra("EVENTUSER", eventUser)
            return intent
        }
    }

    override fun getClassName(): String {
        return MemberDetailActivity::class.java.simpleName
    }
}
