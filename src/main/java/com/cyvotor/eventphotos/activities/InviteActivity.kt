/*
 * Lets the user invite people by email, either to an existing event or into a pending invite list
 * that is handed back to the caller. onCreate picks the mode from the intent: with an "EVENT"
 * extra, addresses go through verifyAndInviteEmail to EventManager and the list shows the event's
 * invites; without one, they collect in inviteList through verifyAndAddEmail, rows can be swiped
 * away, and the home button returns the map as the result. Both modes share the contact picker,
 * whose result onActivityResult sends to the verify method for the current mode, and an SMS share
 * button. SwipeToDeleteCallback paints the red delete backdrop behind a row while it is being
 * swiped.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Patterns
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.InviteAdapter
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import kotlinx.android.synthetic.main.activity_invite.*

import java.io.Serializable

class InviteActivity : BaseActivity() {
    var adapter: InviteAdapter? = null
    /**
     * Pending invites keyed by email address, used only when no event was passed; every added
     * address maps to true, and a repeated address just overwrites its own key.
     */
    var inviteList: HashMap<String, Boolean> = hashMapOf<String, Boolean>()
    /**
     * Request code for the contact email picker; onActivityResult acts only on results carrying
     * this code.
     */
    val CONTACT = 234;
    /**
     * Role passed to EventManager when inviting and used to pick the share code and link for the
     * SMS text; it stays Member because nothing in this class changes it.
     */
    var userRole: Enums.EventUserRole = Enums.EventUserRole.Member

    override fun getClassName(): String {
        return InviteActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)

        setupToolbar()
        setupBackButton()
        // setup list holder
        title = null
        recyclerView.setHasFixedSize(true)
        // check data
        event = intent.getSerializableExtra("EVENT") as Event?
        if (event != null) {
            // A stream with no invites yet gets an empty map, which the adapter and the invite
            // listener then share, so the first invite shows in the list too.
            if (event!!.invites == null) event!!.invites = hashMapOf()
            // In event mode the adapter is given the event's own invites map rather than
            // inviteList.
            adapter = InviteAdapter(this, event!!.invites)
            recyclerView.adapter = adapter
            // Routes on the event as it is at click time: an address is sent as a server invite
            // while an event is set, and is otherwise only added to the local list.
            inviteButton.setOnClickListener {
                inviteEditText.text.toString().let {
                    if (it != null) {
                        if (event == null) {
                            verifyAndAddEmail(it)
                        } else {
                            verifyAndInviteEmail(it, inviteEditText)
                        }
                    }
                }
            }

            // Fires only for key-down events; an editor action that arrives with a null KeyEvent
            // invites no one, but it is still consumed by returning true.
            inviteEditText.setOnEditorActionListener { _, id, event ->
                if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                    verifyAndInviteEmail(inviteEditText.text.toString(), inviteEditText)
                }
                true
            }

            // Opens the other invite screen for this event under request code 7433;
            // onActivityResult has no branch for that code.
            myKithImageButton.setOnClickListener {
                startActivityForResult(MyKithInviteDetailActivity.getIntent(this, event), 7433)
            }

        } else {
            // Copied into the field map with putAll, so the map that the home button returns holds
            // both the passed-in entries and any later edits.
            val inviteList = intent.getSerializableExtra("INVITELIST") as HashMap<String, Boolean>?
            if (inviteList != null) {
                inviteList?.let {
                    this.inviteList.putAll(it)
                }
            }
            adapter = InviteAdapter(this, this.inviteList)
            recyclerView.adapter = adapter

            // In list mode the invite button opens the contact picker instead of reading the text
            // field.
            inviteButton.setOnClickListener {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI)
                startActivityForResult(intent, CONTACT)
            }

            // Runs on every editor action whatever its key state; a second call for the same
            // address only rewrites the same map key.
            inviteEditText.setOnEditorActionListener { _, id, event ->
                verifyAndAddEmail(inviteEditText.text.toString())
                true
            }

            // SimpleCallback(0, LEFT) in the base class allows no drag and only left swipes, so a
            // left swipe is the only way to remove a pending invite.
            val swipeHandler = object : SwipeToDeleteCallback(this) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val adapter = recyclerView.adapter as InviteAdapter
                    // Hands the swiped row's current adapter position to the adapter's removeAt.
                    adapter.removeAt(viewHolder.adapterPosition)
                }

                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    return false
                }
            }
            val itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }

        smsImageButton.setOnClickListener {
            val smsIntent = Intent(Intent.ACTION_VIEW)
            smsIntent.data = Uri.parse("sms:")
            var text: String = getString(R.string.sms_general_share)


            // Both values are null when no event was passed, which leaves the general share text.
            val code = event?.getCodeByRole(userRole)
            val link = event?.getShareLinkByRole(userRole)
            // The message is picked by which values exist: title, code and link all present uses
            // the full template; title and link only uses the link template; title and code only
            // uses the code template. For example, a title with a code but no link gives the code
            // template. With no event this block is skipped and the SMS opens without a body.
            event?.run {
                if (title != null && code != null && link != null) {
                    text = String.format(getString(R.string.sms_invite_with_link_and_code),
                        title,
                        code,
                        link)
                } else if (title != null && link != null) {
                    text = String.format(getString(R.string.sms_invite_with_link),
                        this.title,
                        link)
                } else if (title != null && code != null) {
                    text = String.format(getString(R.string.sms_invite_with_code),
                        this.title,
                        code)
                }

                smsIntent.putExtra("sms_body", text)
            }

            startActivity(smsIntent)

        }
        contactsImageButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            startActivityForResult(intent, CONTACT);
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    override fun onPause() {
        super.onPause()
        GeneralHelper.closeKeyboard(window.decorView)
    }

    private fun verifyAndAddEmail(email: String) {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            AccountManager.getInstance().currentUser.let { user ->

                user?.run {
                    // Self-invites are refused by an exact, case-sensitive string match with the
                    // signed-in user's address; without a signed-in user the check is skipped.
                    if (emailAddress != null && emailAddress!!.equals(email)) {
                        Toast.makeText(this@InviteActivity, resources.getString(R.string.error_inviting_self), Toast.LENGTH_SHORT).show()
                        return@verifyAndAddEmail
                    }
                }
            }
            this.inviteList.put(email, true)
            inviteEditText.setText("")
            // The adapter wraps this same inviteList, so a full refresh is enough to show the new
            // row.
            adapter!!.notifyDataSetChanged()
            promptMessage()

        } else {
            Toast.makeText(this, "Invalid email", Toast.LENGTH_SHORT).show()
        }
    }

    private fun verifyAndInviteEmail(
        email: String,
        editText: EditText?,
    ) {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            AccountManager.getInstance().currentUser.let { user ->

                user?.run {
                    if (emailAddress != null && emailAddress!!.equals(email)) {
                        Toast.makeText(this@InviteActivity, resources.getString(R.string.error_inviting_self), Toast.LENGTH_SHORT).show()
                        return@verifyAndInviteEmail
                    }
                }
            }

            // Every call of showLoading here is matched by hideProgress in both listener
            // callbacks.
            showLoading()

            var inviteListener: CompletionListenerTwoResponse<Any?, Any?> =
                object : CompletionListenerTwoResponse<Any?, Any?> {
                    override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                        hideProgress()
                        if (responseOne != null && responseOne is Boolean) {
                            // Only a true Boolean paired with an Event counts as success; the
                            // returned Event replaces the field, and the text field is cleared
                            // only then, so a failed invite keeps the typed address for retrying.
                            if (responseOne && responseTwo is Event) {
                                event = responseTwo
                                //success
                                adapter?.notifyDataSetChanged()
                                editText?.setText("")
                                promptMessage()
                            }
                        }
                    }

                    // On failure the spinner is hidden and no message is shown.
                    override fun onFailure(errorMessage: String?) {
                        hideProgress()
                    }

                }

            EventManager.getInstance().inviteUserWithEmail(this, event, email, userRole, inviteListener)
        } else {
            Toast.makeText(this, "Invalid email", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Sets the "kInfoKeyOnInviteAdded" flag the first time an invite is added; after that it is
     * left true.
     */
    private fun promptMessage() {
        if (!SettingsHelper.getBoolean(this, "kInfoKeyOnInviteAdded", false)) {
            SettingsHelper.setBoolean(this, "kInfoKeyOnInviteAdded", true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            //To close activity
            this.setResult(RESULT_OK, Intent().putExtra("INVITELIST", this.inviteList as Serializable))
            finish()
        } else if (id == R.id.action_close) {
            closeAndBackEventDetail()
        }

        // Every menu item is reported as handled, including ids matched by neither branch.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONTACT && data != null) {
            try {
                val contactUri = data.getData()
                if (contactUri != null) {
                    // The picker returns a Uri for one email row, so the first cursor row is the
                    // chosen address.
                    val cursor = contentResolver.query(contactUri, null, null, null, null)
                    if (cursor != null) {
                        cursor.moveToFirst()
                        // Retrieve the email address from the DATA column
                        val emailColumn = cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                        val nameColumn = cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                        val email = cursor.getString(emailColumn)
                        val contactName = cursor.getString(nameColumn)

                        // The same mode rule as the invite button: a local list entry without an
                        // event, a server invite with one, passing no text field because nothing
                        // typed needs clearing.
                        if (event == null) {
                            verifyAndAddEmail(email)
                        } else {
                            verifyAndInviteEmail(email, null)
                        }
                        cursor.close()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Subclasses supply onSwiped; this class only draws the feedback behind a row being swiped.
     */
    abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.delete_24dp_white)
        private val intrinsicWidth = deleteIcon!!.intrinsicWidth
        private val intrinsicHeight = deleteIcon!!.intrinsicHeight
        private val background = ColorDrawable()
        private val backgroundColor = Color.parseColor("#f44336")
        private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val itemView = viewHolder.itemView
            val itemHeight = itemView.bottom - itemView.top
            // A row released back at its start position has dX of 0 and is no longer active, which
            // marks the swipe as cancelled.
            val isCanceled = dX == 0f && !isCurrentlyActive

            if (isCanceled) {
                // Erases the strip that the backdrop used so no red is left behind the restored
                // row; with dX at 0 its width is zero.
                clearCanvas(c, itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }

            // Draw the red delete background
            background.color = backgroundColor
            // A left swipe gives a negative dX, so the backdrop runs from the row's right edge
            // back by the swiped distance; with right 1080 and dX -200 it spans 880 to 1080.
            background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
            background.draw(c)

            // Calculate position of delete icon
            val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
            // The same gap is used above the icon and to its right; with a 120 px row and a 24 px
            // icon the margin is 48, so the icon spans 1008 to 1032 horizontally when right is
            // 1080.
            val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
            val deleteIconLeft = itemView.right - deleteIconMargin - intrinsicWidth
            val deleteIconRight = itemView.right - deleteIconMargin
            val deleteIconBottom = deleteIconTop + intrinsicHeight

            // Draw the delete icon
            deleteIcon?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
            deleteIcon?.draw(c)

            // The base call runs last so the row itself is translated and drawn over the backdrop.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        private fun clearCanvas(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
            // The CLEAR transfer mode makes the rectangle transparent instead of painting a color.
            c?.drawRect(left, top, right, bottom, clearPaint)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }
    }

    companion object {
        /**
         * Either extra may be null; onCreate uses event mode when "EVENT" is present and otherwise
         * reads "INVITELIST".
         */
        fun newIntent(
            context: Context?, event: Event?,
            inviteList: HashMap<String, Boolean>?,
        ): Intent {
            val intent = Intent(context, InviteActivity::class.java)
            intent.putExtra("EVENT", event as Serializable?)
            intent.putExtra("INVITELIST", inviteList as Serializable?)
            return intent
        }


    }

}
