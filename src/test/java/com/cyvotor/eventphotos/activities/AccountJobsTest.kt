/*
 * Drives the account flows from start to finish through real activities under Robolectric:
 * registering, signing in, a guest becoming a full account, profile editing, password change,
 * logout and account deletion. Each test builds screens with Robolectric.buildActivity, fills
 * fields and clicks views by id. Intents and results are passed between controllers by hand with
 * nextStartedActivity and receiveResult, because nothing starts the next screen or delivers a
 * result by itself. Server work is awaited with waitFor or idle, and then the users, events and
 * jobs documents are read back through db. The message helper reads whichever dialog ShadowDialog
 * saw last, so each check must come straight after the action that showed that dialog.
 */
package com.cyvotor.eventphotos.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.cyvotor.eventphotos.services.FCMMessagingService
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI
import java.util.UUID

/** The account jobs, driven through the screens from the welcome and settings screens. */
class AccountJobsTest : AppTest() {

    @Test
    fun registerFromWelcomeOpensMainWithThePersonalStream() {
        // Waits until the connectivity check reports reachable. Otherwise registration could see
        // an offline state and skip making the personal stream, as
        // registeringOfflineMakesTheAccountWithoutItsPersonalStream shows.
        waitFor("the connectivity check") { EventManager.instance.isReachable }
        val opener = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With nobody signed in, MainActivity records a start of the welcome screen; openWelcome
        // builds welcome from that intent and leaves main stopped below it.
        val welcome = openWelcome(opener)
        // Opened by the main screen with nobody signed in, the welcome screen can't be dismissed.
        assertEquals(View.GONE, welcome.findViewById<View>(R.id.cancel_button)!!.visibility)
        click(welcome, R.id.createAccountButton)
        // The click only records the RegisterActivity intent. That same intent is used to build
        // the screen, so its extras match what welcome sent.
        val started = shadowOf(welcome).nextStartedActivity
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started).setup().get()

        // The first attempt uses an address with no domain suffix. It must be refused with the
        // invalid-email message, and no Firebase user may exist afterwards.
        fill(register, R.id.fullNameEditText to "Ann Example", R.id.emailEditText to "ann@example", R.id.displayNameEditText to "Ann", R.id.passwordeditText1 to "secret1")
        click(register, R.id.createAccountButton)
        assertEquals(register.getString(R.string.email_invalid), message())
        assertNull(FirebaseAuth.getInstance().currentUser)

        fill(register, R.id.emailEditText to "ann@example.com")
        click(register, R.id.createAccountButton)
        // Register finishes only once creation on the backend has completed, so finishing is the
        // signal that the user and profile were written.
        waitFor("the new account") { register.isFinishing }
        val main = shadowOf(register).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The register screen's own result code and intent are handed to welcome, which is
        // expected to finish on them.
        shadowOf(welcome).receiveResult(started, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertTrue(welcome.isFinishing)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = storedUser(uid)
        // The personal stream uses the uid as its id, so defaultEventId and the events document
        // read just below both equal uid.
        assertEquals(listOf("Ann", "Ann Example", uid), listOf(user.username, user.fullName, user.defaultEventId))
        assertEquals("ann@example.com", AccountManager.instance.currentUser!!.emailAddress)
        val stream = db.collection("events").document(uid).get().result.toObject(Event::class.java)!!
        assertEquals(mapOf("AA65D930$uid" to true), stream.members)
        assertEquals(Enums.EventUserRole.Admin.value, role(uid, uid))
        // Register brings main back with CLEAR_TOP: the main screen below is replaced.
        opener.destroy()
        assertEquals(listOf("My photos"), listedStreams(Robolectric.buildActivity(MainActivity::class.java, main).setup()))
    }

    @Test
    fun signInFromWelcomeClosesItAndResetsAPassword() {
        // The account made by signUp stays in the backend but is signed out, so main starts with
        // nobody signed in and opens welcome.
        val email = signUp("Bob").emailAddress!!
        AccountManager.instance.logout(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val welcome = openWelcome(main)
        click(welcome, R.id.signInButton)
        val started = shadowOf(welcome).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        // Marking welcome as the caller makes login finish with RESULT_OK and start nothing;
        // signInFromTheRegisterScreenGoesBackToMain covers the case with no caller, where main is
        // started instead.
        shadowOf(login).setCallingActivity(welcome.componentName)

        // A wrong password shows the backend's error text word for word, and the login screen
        // stays open.
        fill(login, R.id.emailEditText to email, R.id.passwordEditText to "secret2")
        click(login, R.id.signInButton)
        idle()
        assertEquals("The password is invalid or the user does not have a password.", message())
        assertFalse(login.isFinishing)

        // An account whose profile is not stored is not let in.
        val bare = "bare-${UUID.randomUUID()}@example.com"
        // Creates an Auth user with no users document and signs it out at once. Signing in with it
        // then passes Auth but finds no stored profile, so it is refused.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(bare, "secret1")
        FirebaseAuth.getInstance().signOut()
        fill(login, R.id.emailEditText to bare, R.id.passwordEditText to "secret1")
        click(login, R.id.signInButton)
        idle()
        assertEquals(login.getString(R.string.login_failured), message())
        assertFalse(login.isFinishing)
        // The registered address is put back first, because the reset message checked next is
        // formatted with this address.
        fill(login, R.id.emailEditText to email)

        click(login, R.id.forgotPasswordButton)
        idle()
        assertEquals(login.getString(R.string.reset_password_sent, email), message())

        fill(login, R.id.passwordEditText to "secret1")
        click(login, R.id.signInButton)
        // The correct password now signs in; finishing the login screen marks the end of that
        // work.
        waitFor("the signed-in user") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertNull(shadowOf(login).nextStartedActivity)
        shadowOf(welcome).receiveResult(started, Activity.RESULT_OK, shadowOf(login).resultIntent)
        assertTrue(welcome.isFinishing)
        assertEquals(email, AccountManager.instance.currentUser!!.emailAddress)
        // Main was stopped below welcome. restart().resume() brings it back, and it should list
        // only this user's personal stream.
        assertEquals(listOf("My photos"), listedStreams(main.restart().resume()))
    }

    @Test
    fun signInFromTheRegisterScreenGoesBackToMain() {
        val email = signUp("Ida").emailAddress!!
        AccountManager.instance.logout(null)
        // Built with no calling screen, the register screen's sign-in button finishes it and
        // starts login.
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        click(register, R.id.signInButton)
        assertTrue(register.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(register).nextStartedActivity).setup().get()
        fill(login, R.id.emailEditText to email, R.id.passwordEditText to "secret1")
        click(login, R.id.signInButton)
        waitFor("the signed-in user") { login.isFinishing }
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The AND mask checks the CLEAR_TOP bit alone; other flags on the intent may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun guestWhoRegistersFromTheAccountPromptKeepsTheirUid() {
        // The personal stream's shareCodes maps each code to a role ordinal; the code whose value
        // is the Member ordinal is taken.
        val olga = signUp("Olga").rawId
        val code = db.collection("events").document(olga).get().result.toObject(Event::class.java)!!
            .shareCodes.entries.first { it.value == Enums.EventUserRole.Member.ordinal }.key
        AccountManager.instance.logout(null)
        val landing = Robolectric.buildActivity(CreateLandingActivity::class.java).setup().get()
        var joined = false
        // The listener sets joined to the value it is given, so the wait below ends only when the
        // join reports true.
        AccountManager.instance.createAnonymousAccount(landing, code, CompletionListener { joined = it })
        waitFor("the guest joining with the code") { joined }
        val guest = FirebaseAuth.getInstance().currentUser!!
        assertTrue(guest.isAnonymous)
        // A guest joining with a Member code is stored with the Anonymous role for now.
        assertEquals(Enums.EventUserRole.Anonymous.value, role(olga, guest.uid))

        // A guest may not create a stream. The landing screen shows the account-required prompt,
        // and its positive button starts registration.
        click(landing, R.id.createNewButton)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(landing.getString(R.string.account_required), shadowOf(prompt).message)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(landing).nextStartedActivity
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started).setup().get()
        fill(register, R.id.fullNameEditText to "Gus Example", R.id.emailEditText to "gus@example.com", R.id.displayNameEditText to "Gus", R.id.passwordeditText1 to "secret1")
        click(register, R.id.createAccountButton)
        waitFor("the account") { register.isFinishing }
        // Upgrading a guest finishes register without starting main, unlike the fresh registration
        // in the first test.
        assertNull(shadowOf(register).nextStartedActivity)

        val user = FirebaseAuth.getInstance().currentUser!!
        // The same uid, now not anonymous and with an email, shows the guest account was kept and
        // given credentials.
        assertEquals(listOf(guest.uid, false, "gus@example.com"), listOf(user.uid, user.isAnonymous, user.email))
        val stored = storedUser(guest.uid)
        assertEquals(listOf("Gus", "Gus Example", Enums.EventUserType.Registered.value), listOf(stored.username, stored.fullName, stored.type))
        // After the upgrade, the guest's role in the first user's stream becomes Member, the role
        // of the code used to join.
        assertEquals(Enums.EventUserRole.Member.value, role(olga, guest.uid))
        // Back on the landing screen the create button is tried again, now allowed.
        shadowOf(landing).receiveResult(started, Activity.RESULT_OK, shadowOf(register).resultIntent)
        assertEquals(CreateEventActivity::class.java.name, shadowOf(landing).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileNamesAndAvatarAreSavedAndShownAgain() {
        val uid = signUp("Cleo").rawId
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val shownName = settings.findViewById<TextView>(R.id.displayNameTextView)!!
        assertEquals("Cleo", shownName.text.toString())
        val register = openProfile(settings)
        assertEquals("Cleo", register.findViewById<EditText>(R.id.displayNameEditText)!!.text.toString())

        // With the storage permission granted, item 0 of the avatar dialog is expected to start an
        // ACTION_GET_CONTENT picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(register, R.id.avatarImageView)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val picker = shadowOf(register).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val photo = File(app.cacheDir, "me.jpg")
        // A small 40x30 JPEG is written to the cache. Its file Uri is returned as the picker's
        // result, which starts the avatar upload.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(register).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the avatar") { storedUser(uid).avatarURL != null }
        // In this setup avatarURL is a file URI, so the upload can be checked on disk: the path
        // ends in avatars/<uid>/avatar_image.jpg and the file is not empty.
        val avatar = File(URI(storedUser(uid).avatarURL))
        assertTrue(avatar.path.endsWith("avatars/$uid/avatar_image.jpg") && avatar.length() > 0)

        fill(register, R.id.fullNameEditText to "Cleo Kay", R.id.displayNameEditText to "CleoK")
        click(register, R.id.createAccountButton)
        // A progress dialog shows while the profile is saved, and closes with it.
        val saving = ShadowDialog.getLatestDialog()
        assertTrue(saving.isShowing)
        waitFor("the saved profile") { register.isFinishing }
        assertFalse(saving.isShowing)
        val stored = storedUser(uid)
        assertEquals(listOf("CleoK", "Cleo Kay"), listOf(stored.username, stored.fullName))
        // The name view on the settings screen was read before the profile opened, and it updates
        // without settings being rebuilt.
        assertEquals("CleoK", shownName.text.toString())
    }

    @Test
    fun changePasswordRefusesAnUnmatchedRepeatThenChangesIt() {
        val email = signUp("Dan").emailAddress!!
        val register = openProfile(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        // The repeated password differs from the new one, so the dialog is refused with the
        // confirm message and the password stays unchanged.
        changePassword(register, "secret1", "secret9", "secret8")
        assertEquals(register.getString(R.string.confirm_password_required), message())
        changePassword(register, "secret1", "secret9", "secret9")
        // The success notice is a toast rather than a dialog, so it is read through ShadowToast.
        assertEquals(register.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast())
        AccountManager.instance.logout(null)
        // After logout, the old password must fail and the new one must succeed.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful)
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret9").isSuccessful)
    }

    @Test
    fun logoutRemovesTheDeviceClearsPreferencesAndShowsWelcome() {
        val uid = signUp("Eve").rawId
        // onNewToken stores this device under users/<uid>/devices; exactly one document is
        // expected before logout.
        Robolectric.setupService(FCMMessagingService::class.java).onNewToken("device-1")
        idle()
        val devices = db.collection("users").document(uid).collection("devices")
        assertEquals(1, devices.get().result.size())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(main.get(), R.id.settingsImageButton)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val register = openProfile(settings)
        // A display name over the limit shows its notice once and stores that it was shown.
        fill(register, R.id.displayNameEditText to "Eve the Great")
        // kInfoMaxDisplayName is the preference that records the notice; the logout below must
        // clear it again.
        assertTrue(SettingsHelper.getBoolean(app, "kInfoMaxDisplayName", false))

        click(register, R.id.logoutButton)
        waitFor("the logout") { register.isFinishing }
        // Logout must empty the devices collection and sign out of Firebase, and the stored
        // preference is expected to be reset.
        assertTrue(devices.get().result.isEmpty)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(SettingsHelper.getBoolean(app, "kInfoMaxDisplayName", false))
        shadowOf(settings).receiveResult(register.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertTrue(settings.isFinishing)
        // Resumed with nobody signed in, main starts the welcome screen again.
        main.pause().resume()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        // Main is taken through the rest of its lifecycle so that it does not outlive the test.
        main.pause().stop().destroy()
    }

    @Test
    fun logoutSignsOutEvenWhenTheDeviceCannotBeRemoved() {
        signUp("Gil")
        Robolectric.setupService(FCMMessagingService::class.java).onNewToken("device-1")
        idle()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val register = openProfile(settings)
        // The sign-in has already ended on the server (say, the password was changed elsewhere).
        FirebaseAuth.getInstance().signOut()
        click(register, R.id.logoutButton)
        waitFor("the logout") { register.isFinishing }
        // The device could not be removed, but AccountManager still clears its own current user
        // and register still finishes.
        assertNull(AccountManager.instance.currentUser)
        shadowOf(settings).receiveResult(register.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun deleteAccountFilesAJobRemovesTheAccountAndClosesSettings() {
        val me = signUp("Fay")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val register = openProfile(settings)
        // Deleting first asks for confirmation; only the positive button goes on with the
        // deletion.
        click(register, R.id.deleteAccountButton)
        assertEquals(register.getString(R.string.confirm_delete_account), message())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { register.isFinishing }
        // The deletion is recorded as exactly one jobs document, of type DeleteAccount, created by
        // this user and in the Requested state.
        val job = db.collection("jobs").get().result.documents.single().toObject(EventJob::class.java)!!
        assertEquals(listOf(Enums.JobType.DeleteAccount.ordinal, me.userId, Enums.JobState.Requested.value), listOf(job.type, job.creatorId, job.state))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The Auth account is gone, so its password no longer signs in.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(me.emailAddress!!, "secret1").isSuccessful)
        // With no device token cached (none is offline), the settings screen closes as on logout.
        shadowOf(settings).receiveResult(register.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun registrationRefusesEachMissingFieldAndCutsALongDisplayName() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val good = arrayOf(R.id.fullNameEditText to "Hal Example", R.id.emailEditText to "hal@example.com", R.id.displayNameEditText to "Hal", R.id.passwordeditText1 to "secret1")
        // For each required field in turn, the good values are restored, that one field is emptied
        // and create is pressed. The field's own required message must show. The dialog is then
        // dismissed, because message() fails unless the latest dialog is showing.
        for ((field, error) in listOf(R.id.fullNameEditText to R.string.full_name_required, R.id.emailEditText to R.string.email_required,
                R.id.displayNameEditText to R.string.display_name_required, R.id.passwordeditText1 to R.string.password_required)) {
            fill(register, *good)
            fill(register, field to "")
            click(register, R.id.createAccountButton)
            assertEquals(register.getString(error), message())
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertNull(FirebaseAuth.getInstance().currentUser)

        val displayName = register.findViewById<EditText>(R.id.displayNameEditText)!!
        fill(register, R.id.displayNameEditText to "Hal the Great")
        // Typing 13 characters keeps only the first 12, so "Hal the Great" becomes "Hal the Grea",
        // and the notice states that limit of 12.
        assertEquals("Hal the Grea", displayName.text.toString())
        assertEquals(register.getString(R.string.maximum_display_name, 12), message())
        ShadowDialog.getLatestDialog().dismiss()
        // Later overflows are cut without the notice.
        fill(register, R.id.displayNameEditText to "Hal the Small")
        assertEquals("Hal the Smal", displayName.text.toString())
        // getLatestDialog still returns the dismissed notice, so isShowing being false shows that
        // no new notice appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun registeringOfflineMakesTheAccountWithoutItsPersonalStream() {
        // This start's connectivity check answers first (a value left by an earlier test is not
        // its answer); then the device goes offline.
        EventManager.instance.isReachable = false
        waitFor("the connectivity check") { EventManager.instance.isReachable }
        // Set to false again after the check answered, so the register screen sees the device as
        // offline.
        EventManager.instance.isReachable = false
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fill(register, R.id.fullNameEditText to "Liv Example", R.id.emailEditText to "liv-${UUID.randomUUID()}@example.com",
            R.id.displayNameEditText to "Liv", R.id.passwordeditText1 to "secret1")
        click(register, R.id.createAccountButton)
        waitFor("the new account") { register.isFinishing }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The users document is still written while offline.
        assertEquals("Liv", storedUser(uid).username)
        // createEvent saves nothing offline, so the personal stream is not made.
        assertFalse(db.collection("events").document(uid).get().result.exists())
    }

    /** The welcome screen as the main screen opens it when nobody is signed in; main stays below it. */
    private fun openWelcome(main: ActivityController<MainActivity>): WelcomeActivity {
        val started = shadowOf(main.get()).nextStartedActivity
        // Pausing and stopping main matches it being covered by welcome. Callers later resume it
        // or destroy it.
        main.pause().stop()
        return Robolectric.buildActivity(WelcomeActivity::class.java, started).setup().get()
    }

    /** Opens the profile (RegisterActivity) from the settings screen's profile row. */
    private fun openProfile(settings: SettingsActivity): RegisterActivity {
        click(settings, R.id.profileContainer)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // idle lets the profile screen load its stored values before the caller reads or fills its
        // fields.
        idle()
        return register
    }

    /** Fills the change-password dialog's fields (old, new, repeated) and presses OK. */
    private fun changePassword(register: RegisterActivity, vararg typed: String) {
        click(register, R.id.changePasswordContainer)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's EditTexts are collected in view-tree order, so the typed values go to the
        // old, new and repeated fields by position.
        val fields = editTexts(dialog.window!!.decorView)
        typed.forEachIndexed { i, text -> fields[i].setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Depth-first, in child order. A view that is neither an EditText nor a ViewGroup adds
     * nothing.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The !! makes a wrong id fail the test at once, rather than the click being skipped.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) activity.findViewById<EditText>(id)!!.setText(text)
    }

    /**
     * The !! fails the test when no users document is stored for uid.
     */
    private fun storedUser(uid: String) = db.collection("users").document(uid).get().result.toObject(EventUser::class.java)!!

    /** The role stored in the settings of the user uid in the stream eventId. */
    private fun role(eventId: String, uid: String) = db.collection("events").document(eventId).collection("settings")
        .document("AA65D930$uid").get().result.toObject(EventUserSettings::class.java)!!.role

    /** The message of the dialog showing last (BaseActivity.showMessage). */
    private fun message(): String {
        val dialog = ShadowDialog.getLatestDialog()
        // Fails unless the latest dialog is still showing, so an earlier dismissed dialog cannot
        // pass as the message.
        assertTrue(dialog.isShowing)
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /** The titles of the streams the main screen lists, read once they show; then main closes. */
    private fun listedStreams(main: ActivityController<MainActivity>): List<String> {
        val list = main.get().findViewById<RecyclerView>(R.id.recyclerView)!!
        // Waits until the adapter has items and the list has attached child rows, because titles
        // are read from attached rows only.
        waitFor("the streams") { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        // Only rows attached to the RecyclerView are read, so streams laid out beyond them are not
        // counted.
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.eventTitleTextView)!!.text.toString() }
        main.pause().stop().destroy()
        return titles
    }
}
