/*
 * Drives the member screens of a stream through Robolectric against the test database. These are
 * the members list, a member's detail screen with role changes, removal, leaving and their posts,
 * the invite screen fed by typed emails, a fake contacts provider and SMS, and the MyKith screens.
 * The helpers near the top read back the stored role and the membership flag, so each test can
 * check what a tap wrote to the database and not only what the screen shows. Each screen is
 * launched from the intent an earlier screen started. Results are handed back by hand with
 * receiveResult, so a test follows the user's path one step at a time.
 */
package com.cyvotor.eventphotos.members

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.ContainerActivity
import com.cyvotor.eventphotos.activities.CreateEventActivity
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.FragmentContainerActivity
import com.cyvotor.eventphotos.activities.InviteActivity
import com.cyvotor.eventphotos.activities.MainActivity
import com.cyvotor.eventphotos.activities.MemberDetailActivity
import com.cyvotor.eventphotos.activities.MyKithActivity
import com.cyvotor.eventphotos.activities.MyKithDetailActivity
import com.cyvotor.eventphotos.activities.MyKithInviteDetailActivity
import com.cyvotor.eventphotos.activities.SettingsActivity
import com.cyvotor.eventphotos.fragments.MembersFragment
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserContact
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Members of a stream (the list, a member's role, posts, removal, leaving), invitations and MyKith. */
class MembersTest : AppTest() {


    /** Ann's personal stream with Bob in it as [role]; Ann is signed in. */
    private fun annWithBob(role: Enums.EventUserRole): Triple<EventUser, EventUser, Event> {
        // Ann is signed up last. The tests rely on her being the signed-in user and call
        // signIn(bob) when they need Bob instead.
        val bob = signUp("Bob")
        val ann = signUp("Ann")
        // The stream is fetched again for the returned Triple after join has run, rather than
        // reusing the value passed to join.
        join(stream(ann.rawId), bob, role)
        return Triple(ann, bob, stream(ann.rawId))
    }

    /**
     * The idle() inside also runs before the activity is handed back, so callers read its views
     * only after that step.
     */
    private fun detail(event: Event, member: EventUser) =
        launch(MemberDetailActivity::class.java, MemberDetailActivity.newIntent(app, event, member)).also { idle() }

    /**
     * Reads the user's per-stream settings document at events/{eventId}/settings/{userId}. The !!
     * fails the test at once if that document is missing. Tests compare the result with
     * Enums.EventUserRole values.
     */
    private fun role(event: Event, user: EventUser) =
        db.collection("events").document(event.eventId).collection("settings").document(user.userId!!).get().result.toObject(EventUserSettings::class.java)!!.role

    /**
     * Returns the user's entry in the stream's members map, or null if the id is absent. Tests
     * expect false after a removal or a leave, so those keep the key with false rather than
     * dropping it.
     */
    private fun isMember(event: Event, user: EventUser) =
        db.collection("events").document(event.eventId).get().result.toObject(Event::class.java)!!.members[user.userId]

    /**
     * Clicks the positive button of the newest platform AlertDialog. The cast fails for an
     * androidx AlertDialog, which is why the MyKith removal test clicks its dialog's button
     * itself.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Reads the standard message view of any dialog, for dialogs that ShadowAlertDialog does not
     * cover.
     */
    private fun message(dialog: android.app.Dialog) = dialog.requireViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Returns the row texts of a RecyclerView in display order. A row's text comes from
     * titleTextView when the row has one, otherwise from textView, so header rows and person rows
     * of different layouts both give a string. A row with neither view throws.
     */
    private fun rows(list: RecyclerView): List<String> {
        // Measuring with spec 0 (unspecified) and laying out at 1000 by 2000 makes the list bind
        // its child views before they are read. The 2000-pixel height bounds how many rows can
        // appear.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).let { row -> row.findViewById(R.id.titleTextView) ?: row.requireViewById<TextView>(R.id.textView) }.text.toString() }
    }

    @Test
    fun membersButtonListsMembersAndOpensOne() {
        val (ann, _, _) = annWithBob(Enums.EventUserRole.Member)
        val container = membersScreen(stream(ann.rawId))
        val list = container.requireViewById<RecyclerView>(R.id.recyclerView)
        // Two rows are expected: the owner and the one member who joined.
        waitFor("two members") { rows(list).size == 2 }
        assertEquals(listOf("Ann Example", "Bob Example"), rows(list))
        // Given the order just checked, index 1 is Bob's row. The click starts the member's screen
        // for a result, with the EventUser in the EVENTUSER extra.
        list.getChildAt(1).performClick()
        val started = shadowOf(container).nextStartedActivityForResult
        assertEquals(4547, started.requestCode)
        assertEquals("Bob", (started.intent.getSerializableExtra("EVENTUSER") as EventUser).username)

        // Turned, the screen is made again with its one list.
        val turned = screens.single { it.get() === container }.recreate().get() as ContainerActivity
        idle()
        // Exactly one MembersFragment after recreation means the restored fragment is not joined
        // by a second copy.
        assertEquals(1, turned.supportFragmentManager.fragments.filterIsInstance<MembersFragment>().size)
    }

    @Test
    fun adminChangesRoleAndRemovesMember() {
        val (_, bob, event) = annWithBob(Enums.EventUserRole.Member)
        val screen = detail(event, bob)
        // The owner is signed in and opens Bob's detail. His display name shows, and the Member
        // checkbox reflects the role he joined with.
        assertEquals("Bob", screen.requireViewById<TextView>(R.id.displayNameTextView).text)
        assertTrue(screen.requireViewById<CheckBox>(R.id.checkBoxMember).isChecked)

        // Tapping the viewer option writes Viewer to Bob's settings document and also updates the
        // role label and the checkbox. The three asserts cover the store and both views.
        screen.requireViewById<View>(R.id.viewerEditText).performClick()
        idle()
        assertEquals(Enums.EventUserRole.Viewer.value, role(event, bob))
        assertEquals("(viewer)", screen.requireViewById<TextView>(R.id.userRoleTextView).text)
        assertTrue(screen.requireViewById<CheckBox>(R.id.checkBoxViewer).isChecked)

        // Removal runs only after the confirm dialog's positive button is pressed, and the screen
        // finishes once it is done.
        screen.requireViewById<View>(R.id.removeUserbutton).performClick()
        confirm()
        waitFor("the removal") { screen.isFinishing }
        // A removal both sets Bob's members flag to false and queues a RemoveMember job aimed at
        // him. single() fails the test if no job, or more than one, was written.
        assertEquals(false, isMember(event, bob))
        val job = db.collection("jobs").get().result.documents.single().toObject(EventJob::class.java)!!
        assertEquals(Enums.JobType.RemoveMember.ordinal, job.type)
        assertEquals(bob.userId, job.targetUserId)
    }

    @Test
    fun membersPostsShowTheirPhotosOnlyAndCloseBack() {
        val (ann, bob, event) = annWithBob(Enums.EventUserRole.Member)
        // One photo per member, so a gallery filtered by creator has exactly one item.
        for ((id, creator) in listOf("a1" to ann, "b1" to bob)) {
            val asset = EventAsset().apply { assetId = id; creatorId = creator.userId; createdAt = 1L }
            db.collection("events").document(event.eventId).collection("assets").document(id).set(asset.map)
        }
        val screen = detail(event, bob)
        screen.requireViewById<View>(R.id.postEditText).performClick()
        val posts = shadowOf(screen).nextStartedActivityForResult
        assertEquals(2345, posts.requestCode)
        val gallery = launch(FragmentContainerActivity::class.java, posts.intent)
        val grid = gallery.requireViewById<RecyclerView>(R.id.recyclerView)
        // One item, not two: the owner's photo a1 is left out and Bob's b1 remains.
        waitFor("Bob's posts") { grid.adapter?.itemCount == 1 }

        // The gallery's close button closes the member's screen too.
        shadowOf(gallery).clickMenuItem(R.id.action_close)
        assertTrue(gallery.isFinishing)
        // The gallery's result code and intent are passed to the detail screen by hand. The detail
        // screen then finishes with a back extra of true.
        shadowOf(screen).receiveResult(posts.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        assertTrue(screen.isFinishing)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("back", false))
    }

    @Test
    fun onlyAdminsChangeRolesAndNobodyLowersTheOwner() {
        val (ann, bob, event) = annWithBob(Enums.EventUserRole.Member)
        // Bob, an ordinary member, views the owner's detail, where the role choices and removal
        // are hidden.
        signIn(bob)
        val screen = detail(event, ann)
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.roleContainer).visibility)
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.removeUserContainer).visibility)

        // Made an admin, Bob sees the roles, but the owner keeps hers and cannot be removed.
        db.collection("events").document(event.eventId).collection("settings").document(bob.userId!!)
            .set(mapOf("role" to Enums.EventUserRole.Admin.value), SetOptions.merge())
        // Only role is written, with merge, and no screen is reopened. roleContainer turning
        // visible after idle shows that the open detail screen follows changes to the viewer's own
        // settings document.
        idle()
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.roleContainer).visibility)
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.removeUserContainer).visibility)
        // Trying to set the owner to Member opens a dialog with not_allowed_permission_change. The
        // owner's stored role stays Admin.
        screen.requireViewById<View>(R.id.memberEditText).performClick()
        idle()
        assertEquals(app.getString(R.string.not_allowed_permission_change), message(ShadowDialog.getLatestDialog()))
        assertEquals(Enums.EventUserRole.Admin.value, role(event, ann))
    }

    @Test
    fun memberLeavesStream() {
        val (_, bob, event) = annWithBob(Enums.EventUserRole.Member)
        signIn(bob)
        // Bob opens his own detail. The remove button is relabelled leave_event, and the role
        // choices stay hidden.
        val screen = detail(event, bob)
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.roleContainer).visibility)
        assertEquals(app.getString(R.string.leave_event), screen.requireViewById<TextView>(R.id.removeUserbutton).text)
        screen.requireViewById<View>(R.id.removeUserbutton).performClick()
        // The confirm dialog carries the sure_leave_album text. After OK the app starts
        // MainActivity and Bob's members entry becomes false.
        assertEquals(app.getString(R.string.sure_leave_album), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirm()
        waitFor("leaving") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(false, isMember(event, bob))
    }

    /** The members screen as the stream's members button opens it. */
    private fun membersScreen(event: Event): ContainerActivity {
        val detail = launch(EventDetailViewActivity::class.java, EventDetailViewActivity.getIntent(app, event))
        idle()
        detail.requireViewById<View>(R.id.membersButton).performClick()
        // nextStartedActivity takes the intent the members button started, and it is launched
        // once, in a ContainerActivity.
        return launch(ContainerActivity::class.java, shadowOf(detail).nextStartedActivity).also { idle() }
    }

    /** The phone's contacts, as the contacts picker's result is read. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with one row, whatever the URI, projection or selection, holding an
         * email column and a display-name column. Registered under the contacts authority, it is
         * what the pick result resolves to. Writes do nothing and report no rows changed.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("dan@example.com", "Dan")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun inviteByEmailContactsAndSms() {
        val (ann, _, _) = annWithBob(Enums.EventUserRole.Member)
        val container = membersScreen(stream(ann.rawId))
        // The members screen's left button opens the invite screen with the same request code,
        // 4547, that opening a member uses.
        container.requireViewById<View>(R.id.leftImageButton).performClick()
        val started = shadowOf(container).nextStartedActivityForResult
        assertEquals(4547, started.requestCode)
        val invite = launch(InviteActivity::class.java, started.intent)
        val field = invite.requireViewById<EditText>(R.id.inviteEditText)
        // carol@example is refused with an Invalid email toast and nothing is added. The full
        // address clears the field and becomes a row.
        field.setText("carol@example")
        invite.requireViewById<View>(R.id.inviteButton).performClick()
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast())
        field.setText("carol@example.com")
        invite.requireViewById<View>(R.id.inviteButton).performClick()
        idle()
        assertEquals("", field.text.toString())
        assertEquals(listOf("carol@example.com"), rows(invite.requireViewById(R.id.recyclerView)))

        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        invite.requireViewById<View>(R.id.contactsImageButton).performClick()
        val pick = shadowOf(invite).nextStartedActivityForResult
        // The pick targets the email contacts URI. The returned row URI ends in 1, but the fake
        // provider gives back Dan's address for any query.
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.intent.data)
        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pick.intent.data, "1")))
        idle()
        val stored = stream(ann.rawId)
        // Both the typed address and the picked one end up in the stream's invites (true) and its
        // inviteList (the Member role value). Both also land in the owner's contacts collection.
        assertEquals(mapOf("carol@example.com" to true, "dan@example.com" to true), stored.invites)
        assertEquals(mapOf("carol@example.com" to Enums.EventUserRole.Member.value, "dan@example.com" to Enums.EventUserRole.Member.value), stored.inviteList)
        val contacts = db.collection("users").document(ann.rawId).collection("contacts").get().result.documents
        assertEquals(setOf("carol@example.com", "dan@example.com"), contacts.map { it.toObject(EventUserContact::class.java)!!.email }.toSet())

        invite.requireViewById<View>(R.id.smsImageButton).performClick()
        val sms = shadowOf(invite).nextStartedActivity
        // The SMS intent has an empty sms: address. Its sms_body is the
        // sms_invite_with_link_and_code string, filled with the stream's title, its Member code
        // and its member link.
        assertEquals(Uri.parse("sms:"), sms.data)
        val code = stored.getCodeByRole(Enums.EventUserRole.Member)
        assertEquals(app.getString(R.string.sms_invite_with_link_and_code, stored.title, code, stored.memberLink), sms.getStringExtra("sms_body"))
    }

    @Test
    fun aNewStreamsGuestsArePickedFromContacts() {
        signUp("Ann")
        // A Group stream that is being created, and is not yet stored, collects its guests through
        // the same InviteActivity.
        val create = launch(CreateEventActivity::class.java, CreateEventActivity.getIntent(app, Enums.EventType.Group))
        create.requireViewById<View>(R.id.addGuestEditText).performClick()
        val asked = shadowOf(create).nextStartedActivityForResult
        val invite = launch<InviteActivity>(asked.intent)
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        // With the field left empty, pressing invite here starts the contacts pick rather than
        // checking an address.
        invite.requireViewById<View>(R.id.inviteButton).performClick()
        val pick = shadowOf(invite).nextStartedActivityForResult
        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pick.intent.data, "1")))
        assertEquals(listOf("dan@example.com"), rows(invite.requireViewById(R.id.recyclerView)))

        // Home closes the invite screen. Its result carries INVITELIST, a map from email to true.
        // The create screen then shows the guest count through the guest plural, here 1.
        shadowOf(invite).clickMenuItem(android.R.id.home)
        shadowOf(create).receiveResult(asked.intent, shadowOf(invite).resultCode, shadowOf(invite).resultIntent)
        assertEquals(mapOf("dan@example.com" to true), shadowOf(invite).resultIntent.getSerializableExtra("INVITELIST"))
        assertEquals(app.resources.getQuantityString(R.plurals.guest, 1, 1), create.requireViewById<TextView>(R.id.addGuestEditText).text.toString())
    }

    @Test
    fun selfInvitesAndAnonymousMembersAreRefused() {
        val (ann, bob, event) = annWithBob(Enums.EventUserRole.Member)
        // Inviting one's own address shows error_inviting_self and stores no invites map at all.
        val invite = launch(InviteActivity::class.java, InviteActivity.newIntent(app, event, null))
        invite.requireViewById<EditText>(R.id.inviteEditText).setText(ann.emailAddress)
        invite.requireViewById<View>(R.id.inviteButton).performClick()
        idle()
        assertEquals(app.getString(R.string.error_inviting_self), ShadowToast.getTextOfLatestToast())
        assertEquals(null, stream(ann.rawId).invites)

        db.collection("events").document(event.eventId).collection("settings").document(bob.userId!!)
            .set(mapOf("role" to Enums.EventUserRole.Anonymous.value), SetOptions.merge())
        signIn(bob)
        val container = membersScreen(stream(ann.rawId))
        container.requireViewById<View>(R.id.leftImageButton).performClick()
        assertEquals(null, shadowOf(container).nextStartedActivity)
        assertEquals(app.getString(R.string.account_required), message(ShadowDialog.getLatestDialog()))
    }

    /**
     * Creates a stream with the given title for the signed-in user through EventManager, using a
     * throwaway set-up Activity. It returns the event the callback hands back. onFailure does
     * nothing, so a failed creation leaves made null and the wait below never succeeds.
     */
    private fun newStream(title: String): Event {
        var made: Event? = null
        EventManager.instance.createEvent(Robolectric.buildActivity(Activity::class.java).setup().get(), Event().apply { this.title = title }, null,
            object : CompletionListenerTwoResponse<Boolean, Event?> {
                override fun onResponse(ok: Boolean, e: Event?) { made = e }
                override fun onFailure(message: String?) {}
            })
        waitFor("the new stream") { made != null }
        return made!!
    }

    @Test
    fun myKithListsPeopleAndRemovesOneFromAllMyStreams() {
        val bob = signUp("Bob")
        val carol = signUp("Carol")
        val ann = signUp("Ann")
        val party = newStream("Party")
        // Bob is in Ann's personal stream and in Party, Carol only in Ann's personal stream, and
        // Ann in Bob's personal stream.
        join(stream(ann.rawId), bob)
        join(stream(ann.rawId), carol)
        join(party, bob)
        join(stream(bob.rawId), ann)
        val settings = launch(SettingsActivity::class.java, null)
        settings.requireViewById<View>(R.id.myKithContainer).performClick()
        val kith = launch(MyKithActivity::class.java, shadowOf(settings).nextStartedActivity)
        val people = kith.requireViewById<RecyclerView>(R.id.recyclerView)
        // Three rows: a description header, then Bob and Carol once each, even though Bob shares
        // two of Ann's streams.
        waitFor("Ann's kith") { rows(people).size == 3 }
        assertEquals(listOf(app.getString(R.string.my_kith_description), "Bob Example", "Carol Example"), rows(people))

        people.getChildAt(1).performClick()
        val started = shadowOf(kith).nextStartedActivityForResult
        val detail = launch(MyKithDetailActivity::class.java, started.intent)
        val streams = detail.requireViewById<RecyclerView>(R.id.recyclerView)
        // The list holds two streams, Party and Ann's personal stream. Bob's personal stream,
        // which Ann has joined, is not among them.
        waitFor("the streams shared with Bob") { rows(streams).size == 2 }
        assertEquals(setOf("Party", stream(ann.rawId).title), rows(streams).toSet())
        assertEquals("Bob Example", detail.requireViewById<TextView>(R.id.userNameTextView).text)

        detail.requireViewById<View>(R.id.removeUserFromStream).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removals") { detail.isFinishing }
        assertEquals(false, isMember(stream(ann.rawId), bob))
        assertEquals(false, isMember(party, bob))
        // Bob loses membership in both of Ann's streams but stays in his own personal stream.
        assertEquals(true, isMember(stream(bob.rawId), bob))
        shadowOf(kith).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Once the result is passed back, the list reloads to the header and Carol.
        waitFor("the list without Bob") { rows(people) == listOf(app.getString(R.string.my_kith_description), "Carol Example") }
    }

    @Test
    fun myKithInviteAddsAStreamsPeopleToAnother() {
        val bob = signUp("Bob")
        val carol = signUp("Carol")
        val ann = signUp("Ann")
        join(stream(ann.rawId), bob)
        join(stream(ann.rawId), carol)
        val party = newStream("Party")
        val invite = launch(InviteActivity::class.java, InviteActivity.newIntent(app, party, null))
        invite.requireViewById<View>(R.id.myKithImageButton).performClick()
        val started = shadowOf(invite).nextStartedActivityForResult
        assertEquals(7433, started.requestCode)
        val screen = launch(MyKithInviteDetailActivity::class.java, started.intent)
        val list = screen.requireViewById<RecyclerView>(R.id.recyclerView)
        // Five rows: the groups header, Ann's personal stream with a count of 2, the individuals
        // header, then Bob and Carol. The stream has three members with Ann, so the count leaves
        // her out.
        waitFor("streams and people") { rows(list).size == 5 }
        val personal = stream(ann.rawId).title
        assertEquals(listOf(app.getString(R.string.invite_groups_stream), "$personal (2)",
            app.getString(R.string.invite_individual), "Bob Example", "Carol Example"), rows(list))

        // Bob invited on his own stays invited when the stream is checked and unchecked again.
        fun switch(row: Int) = list.getChildAt(row).requireViewById<CompoundButton>(R.id.switchInvite)
        // Rows 3, 1, 1: Bob is switched on by himself, then the stream on and off again. Calling
        // rows() after each click lays the list out again, so the next switch read is the rebound
        // view.
        for (row in listOf(3, 1, 1)) {
            switch(row).performClick()
            idle()
            rows(list)
        }
        // Unchecking the stream clears only those it added. Bob, checked on his own, stays on, and
        // Carol goes off.
        assertEquals(listOf(true, false), listOf(switch(3).isChecked, switch(4).isChecked))

        switch(1).performClick()
        idle()
        rows(list)
        // Checking the stream again turns Carol on as well.
        assertTrue(switch(4).isChecked)
        screen.requireViewById<View>(R.id.inviteButton).performClick()
        waitFor("the invites") { screen.isFinishing }
        // Inviting adds all three users to Party's members and gives Carol the Member role there.
        assertEquals(mapOf(ann.userId to true, bob.userId to true, carol.userId to true), stream(party.eventId).members)
        assertEquals(Enums.EventUserRole.Member.value, role(party, carol))

        // Invited again, the stream's people show locked; scrolled down and back up on a short
        // screen, the stream's row at the top can still be checked.
        val again = launch(MyKithInviteDetailActivity::class.java, MyKithInviteDetailActivity.getIntent(app, stream(party.eventId)))
        val short = again.requireViewById<RecyclerView>(R.id.recyclerView)
        // Six rows this time, one more than at the first visit.
        waitFor("streams and people again") { rows(short).size == 6 }
        // An exact 120-pixel height leaves room for only a few rows. Scrolling 1000 down and back
        // makes the list recycle and rebind row views, and the stream's switch at position 1 must
        // come back enabled afterwards.
        short.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
        short.layout(0, 0, 1000, 120)
        short.scrollBy(0, 1000)
        short.scrollBy(0, -1000)
        assertTrue(short.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<CompoundButton>(R.id.switchInvite).isEnabled)
    }
}
