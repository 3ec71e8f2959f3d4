/*
 * Runs a stream's settings screen and the account settings screen through Robolectric against the
 * test database. party() builds a dated stream with a place, with the signed-in user as Admin, and
 * settingsScreen opens its settings the way the stream's info button does. Tests then change
 * fields and switches, confirm dialogs and pass results back by hand. Afterwards they read the
 * stored stream, the per-user settings and the jobs to check what was written. Roles are written
 * straight to a member's settings document to see the open screen follow them, and
 * PermissionManager is called directly to check the delete rules.
 */
package com.cyvotor.eventphotos.settings

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.ContainerActivity
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.EventImagePickerActivity
import com.cyvotor.eventphotos.activities.FireTVHowToActivity
import com.cyvotor.eventphotos.activities.FreeLimitPromptActivity
import com.cyvotor.eventphotos.activities.LocationActivity
import com.cyvotor.eventphotos.activities.MainActivity
import com.cyvotor.eventphotos.activities.PurchaseHistoryActivity
import com.cyvotor.eventphotos.activities.SettingsActivity
import com.cyvotor.eventphotos.activities.WebActivity
import com.cyvotor.eventphotos.fragments.SettingsFragment
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.PermissionManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Locale

/** A stream's settings screen (save, switches, delete, cover, free or paid) and the account settings screen. */
class SettingsTest : AppTest() {

    /**
     * One day in milliseconds: 24 × 3,600 × 1,000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L


    /** A dated stream with a place, made by the signed-in user as the create screen does. */
    private fun party(): Event {
        // The stream starts 30 days from now, converted by DateTimeHelper.utcFromDate, and ends
        // one day later.
        val start = DateTimeHelper.utcFromDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }.time)
        val event = Event().apply {
            title = "Party"; type = Enums.EventType.Event.value; startDateTime = start; endDateTime = start + day
            geoPoint = GeoPoint(52.0, 4.0); address = "Old Town"
        }
        var made: Event? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        EventManager.instance.createEvent(activity, event, null, object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(ok: Boolean, e: Event?) {
                // After creation, the signed-in user's settings for the stream are written with
                // role Admin. made is set only in this second callback, so the wait covers both
                // writes.
                EventManager.instance.updateEventSettings(e, AccountManager.instance.currentUser,
                    EventUserSettings().apply { role = Enums.EventUserRole.Admin.value }) { made = e }
            }
            override fun onFailure(message: String?) {}
        })
        waitFor("the new stream") { made != null }
        // The stream is read back from the store rather than taken from the callback's copy.
        return stream(made!!.eventId)
    }

    /** The stream's settings, as its info button opens them. */
    private fun settingsScreen(event: Event): ContainerActivity {
        val detail = launch(EventDetailViewActivity::class.java, EventDetailViewActivity.getIntent(app, event))
        idle()
        detail.requireViewById<View>(R.id.infoButton).performClick()
        // nextStartedActivity takes the intent the info button started, and it is launched in a
        // ContainerActivity.
        return launch(ContainerActivity::class.java, shadowOf(detail).nextStartedActivity).also { idle() }
    }

    /**
     * Reads a user's per-stream settings document; the !! fails at once if it is missing.
     */
    private fun mySettings(event: Event, user: EventUser) =
        db.collection("events").document(event.eventId).collection("settings").document(user.userId!!).get().result.toObject(EventUserSettings::class.java)!!

    /**
     * Shorthand for requireViewById, with the view type given at the call.
     */
    private fun <T : View> Activity.v(id: Int): T = requireViewById(id)

    @Test
    fun adminEditsAndSavesStreamSettings() {
        signUp("Ann")
        val party = party()
        val screen = settingsScreen(party)
        assertEquals("Party", screen.v<EditText>(R.id.eventNameEditText).text.toString())
        assertEquals("Old Town", screen.v<TextView>(R.id.locationTextView).text)
        assertEquals(View.VISIBLE, screen.v<View>(R.id.saveContainer).visibility)

        // A title of one space is refused with stream_name_cannot_be_empty, so a name made only of
        // blanks counts as empty.
        screen.v<EditText>(R.id.eventNameEditText).setText(" ")
        screen.v<View>(R.id.saveButton).performClick()
        assertEquals(app.getString(R.string.stream_name_cannot_be_empty), dialogMessage())

        screen.v<EditText>(R.id.eventNameEditText).setText("Party at noon ")
        // Each of the three switches is flipped once. After saving, the lock reads true and the
        // other two hold the opposite of their starting values. The title's trailing space is
        // dropped on save.
        screen.v<View>(R.id.lockUploadsSwitch).performClick()
        screen.v<View>(R.id.allowInvitesSwitch).performClick()
        screen.v<View>(R.id.autoApproveSwitch).performClick()
        // A start after the end moves the end to the day after it.
        screen.v<View>(R.id.startDateContainer).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The new start is 5 days after the old start, past the old end at start + 1 day, so the
        // screen has to move the end.
        val later = Calendar.getInstance().apply { timeInMillis = party.startDateTime!! + 5 * day }
        picker.updateDate(later[Calendar.YEAR], later[Calendar.MONTH], later[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        screen.v<View>(R.id.eventLocationContainer).performClick()
        val location = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, location.intent.component!!.className)
        // The location result is shown as thoroughfare and locality joined by a comma. The saved
        // geoPoint takes the address's latitude.
        val address = Address(Locale.US).apply { thoroughfare = "Main Street"; locality = "Springfield"; latitude = 39.8; longitude = -89.6 }
        shadowOf(screen).receiveResult(location.intent, Activity.RESULT_OK, Intent().putExtra("ADDRESS", address))
        assertEquals("Main Street, Springfield", screen.v<TextView>(R.id.locationTextView).text)

        screen.v<View>(R.id.saveButton).performClick()
        idle()
        val saved = stream(party.eventId)
        assertEquals("Party at noon", saved.title)
        assertEquals(listOf(true, !party.isAllowInvites, !party.isRequireModeration), listOf(saved.isLocked, saved.isAllowInvites, saved.isRequireModeration))
        // Dates are compared through stringFromEventDate, so only the date as shown must match,
        // not the time of day.
        assertEquals(DateTimeHelper.stringFromEventDate(later.timeInMillis), DateTimeHelper.stringFromEventDate(saved.startDateTime))
        assertTrue(saved.endDateTime!! > saved.startDateTime!!)
        assertEquals(listOf("Main Street, Springfield", 39.8), listOf(saved.address, saved.geoPoint.latitude))
        // After saving, the preview title and the start date field both show the stored values.
        assertEquals("Party at noon", screen.v<TextView>(R.id.previewTitleTextView).text)
        assertEquals(DateTimeHelper.stringFromEventDate(saved.startDateTime), screen.v<TextView>(R.id.startDateEditText).text)
    }

    @Test
    fun membersAndViewersSeeTheSettingsReadOnly() {
        val bob = signUp("Bob")
        signUp("Ann")
        val party = party()
        join(party, bob, Enums.EventUserRole.Member)
        signIn(bob)
        // Bob joins as Member and opens the screen. The shared fields are disabled and the save,
        // delete and cover controls are gone, but his own download-and-share switch can still be
        // used.
        val screen = settingsScreen(party)
        assertFalse(screen.v<View>(R.id.eventNameEditText).isEnabled)
        assertFalse(screen.v<View>(R.id.lockUploadsSwitch).isEnabled)
        for (id in listOf(R.id.saveContainer, R.id.deleteEventContainer, R.id.customImageButton)) {
            assertEquals(View.GONE, screen.v<View>(id).visibility)
        }
        assertTrue(screen.v<View>(R.id.downloadAndShareSwitch).isEnabled)

        db.collection("events").document(party.eventId).collection("settings").document(bob.userId!!)
            .set(mapOf("role" to Enums.EventUserRole.Viewer.value), SetOptions.merge())
        // Bob is lowered to Viewer by a merged role write while the screen stays open. His
        // download switch becomes disabled, and the guests, auto-approve and lock rows are hidden.
        idle()
        assertFalse(screen.v<View>(R.id.downloadAndShareSwitch).isEnabled)
        for (id in listOf(R.id.eventAllowGuestsContainer, R.id.eventAutoApproveContainer, R.id.lockUploadsContainerc)) {
            assertEquals(View.GONE, screen.v<View>(id).visibility)
        }
    }

    @Test
    fun personalSwitchesChangeOnlyTheirOwnValue() {
        val ann = signUp("Ann")
        val party = party()
        val screen = settingsScreen(party)
        // Notifications start on. Each personal switch writes only its own flag in the user's
        // settings document. The role stays Admin, the stream's allowInvites is untouched, and the
        // switch shows the saved state.
        assertTrue(screen.v<CompoundButton>(R.id.notificationsSwitch).isChecked)
        screen.v<View>(R.id.notificationsSwitch).performClick()
        idle()
        assertEquals(listOf(false, true), mySettings(party, ann).let { listOf(it.isEnableNotifications, it.isAllowDownloadAndShare) })
        screen.v<View>(R.id.downloadAndShareSwitch).performClick()
        idle()
        val mine = mySettings(party, ann)
        assertEquals(listOf(false, false, Enums.EventUserRole.Admin.value), listOf(mine.isEnableNotifications, mine.isAllowDownloadAndShare, mine.role))
        assertEquals(party.isAllowInvites, stream(party.eventId).isAllowInvites)
        assertFalse(screen.v<CompoundButton>(R.id.notificationsSwitch).isChecked)
    }

    @Test
    fun ownerDeletesAStream() {
        signUp("Ann")
        val party = party()
        val screen = settingsScreen(party)
        // The owner sees delete. Confirming marks the stream Deleted rather than removing its
        // document, and queues exactly one DeleteEvent job for that stream.
        assertEquals(View.VISIBLE, screen.v<View>(R.id.deleteEventContainer).visibility)
        screen.v<View>(R.id.deleteEventButton).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.confirm_delete_event), shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { screen.isFinishing }
        assertEquals(Enums.EventState.Deleted.value, db.collection("events").document(party.eventId).get().result.toObject(Event::class.java)!!.state)
        val job = db.collection("jobs").get().result.documents.single().toObject(EventJob::class.java)!!
        assertEquals(listOf(Enums.JobType.DeleteEvent.ordinal, party.eventId), listOf(job.type, job.eventId))
        var left: List<String>? = null
        // getUserEvents no longer returns the deleted stream.
        EventManager.instance.getUserEvents(app, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
            override fun onResponse(ok: Boolean, events: List<Event>?) { left = events!!.map { it.eventId } }
            override fun onFailure(message: String?) {}
        })
        waitFor("the streams") { left != null }
        assertFalse(party.eventId in left!!)
    }

    @Test
    fun onlyTheOwnerDeletesAndNeverThePersonalStream() {
        val bob = signUp("Bob")
        val ann = signUp("Ann")
        val party = party()
        // Bob is an Admin of Party but not its owner.
        join(party, bob, Enums.EventUserRole.Admin)
        // Delete is hidden on the owner's own personal stream.
        assertEquals(View.GONE, settingsScreen(stream(ann.rawId)).v<View>(R.id.deleteEventContainer).visibility)
        val answers = mutableListOf<Enums.PermissionResult?>()
        // Collects each PermissionResult in call order. Every denial must carry
        // general_not_allowed.
        val listener = object : CompletionListenerTwoResponse<Enums.PermissionResult, String?> {
            override fun onResponse(result: Enums.PermissionResult?, message: String?) {
                answers.add(result)
                if (result != Enums.PermissionResult.Allowed) assertEquals(app.getString(R.string.general_not_allowed), message)
            }
            override fun onFailure(message: String?) {}
        }
        // The same Admin settings are passed to every call, so the answers turn on the stream, the
        // user and the boolean.
        val admin = EventUserSettings().apply { role = Enums.EventUserRole.Admin.value }
        // Four calls in order: the owner on Party, the owner on her personal stream, the owner on
        // Party with the flag true, and Bob on Party. Only the first is allowed.
        PermissionManager.instance.canDeleteStream(party, ann, admin, false, listener)
        PermissionManager.instance.canDeleteStream(stream(ann.rawId), ann, admin, false, listener)
        PermissionManager.instance.canDeleteStream(party, ann, admin, true, listener)
        signIn(bob)
        // Signed in as Bob, the Party settings hide delete too.
        assertEquals(View.GONE, settingsScreen(party).v<View>(R.id.deleteEventContainer).visibility)
        PermissionManager.instance.canDeleteStream(party, bob, admin, false, listener)
        val denied = Enums.PermissionResult.GeneralDenied
        assertEquals(listOf(Enums.PermissionResult.Allowed, denied, denied, denied), answers)
    }

    @Test
    fun coverPhotoChosenFromTheStreamOrTheLibrary() {
        val ann = signUp("Ann")
        val party = party()
        // Under way since yesterday, so new photos may be added.
        db.collection("events").document(party.eventId).set(mapOf("startDateTime" to System.currentTimeMillis() - day), SetOptions.merge())
        val photo = EventAsset().apply { assetId = "p1"; creatorId = ann.userId; url = "file:///p1.jpg"; createdAt = 1L }
        db.collection("events").document(party.eventId).collection("assets").document("p1").set(photo.map)
        val screen = settingsScreen(stream(party.eventId))
        // The cover menu's item at index 2 is select_from_stream. It starts the event image picker
        // with request code IMAGE_FROM_EVENT.
        screen.v<View>(R.id.customImageButton).performClick()
        val choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.select_from_stream), choices.items[2])
        choices.clickOnItem(2)
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CameraManager.IMAGE_FROM_EVENT, started.requestCode)
        val picker = launch(EventImagePickerActivity::class.java, started.intent)
        val grid = picker.v<RecyclerView>(R.id.recyclerView)
        // The grid is laid out so its first cell exists and can be clicked.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        grid.getChildAt(0).performClick()
        idle()
        assertTrue(picker.isFinishing)
        // The picker itself stores p1 as primaryPhotoId, before its result is passed back.
        assertEquals("p1", stream(party.eventId).primaryPhotoId)
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer57) as SettingsFragment
        // Passing the result back updates the event that the SettingsFragment holds.
        assertEquals("p1", fragment.event!!.primaryPhotoId)

        // From the library: the picture is uploaded to the stream and becomes its cover.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.v<View>(R.id.customImageButton).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        val pick = shadowOf(screen).nextStartedActivityForResult
        val file = File(app.cacheDir, "cover.jpg")
        // A 40 by 30 bitmap written as JPEG at quality 90 gives the pick a real image file.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("the new cover") { stream(party.eventId).primaryPhotoId != "p1" }
        val cover = db.collection("events").document(party.eventId).collection("assets").document(stream(party.eventId).primaryPhotoId!!).get().result
        // The cover changes from p1 to a new asset created by Ann, so the library picture was
        // stored as one of the stream's assets.
        assertEquals(ann.userId, cover.toObject(EventAsset::class.java)!!.creatorId)

        // The cover photo deleted, the settings screen is closed before the cover's answer comes:
        // the stream's type, shown when there is no cover, waits for no screen.
        doc("templates/${stream(party.eventId).templateID}").set(mapOf("name" to "Party"))
        EventManager.instance.refreshTemplates(null)
        doc("events/${party.eventId}/assets/${stream(party.eventId).primaryPhotoId}").delete()
        val detail = launch(EventDetailViewActivity::class.java, EventDetailViewActivity.getIntent(app, stream(party.eventId)))
        detail.v<View>(R.id.infoButton).performClick()
        // This screen is built by hand rather than with launch so the test can destroy it. It is
        // added to screens like the launched ones.
        val closed = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(detail).nextStartedActivity).also { screens.add(it) }.create().start().resume()
        closed.get().v<View>(R.id.closeButton).performClick()
        // The screen is destroyed before idle() lets the pending cover lookup answer.
        closed.pause().stop().destroy()
        idle()
        // EventManager.instance keeps its templates between tests, so they are cleared here.
        EventManager.instance.templates.clear()
    }

    @Test
    fun freeRowOpensTheUpgradeAndPaidRowThePurchases() {
        signUp("Ann")
        val party = party()
        var screen = settingsScreen(party)
        val free = ConfigManager.getInstance().maxUploadsPerFreeStream.toInt()
        // The free row shows the remaining_photos plural for the free upload limit from
        // ConfigManager. Tapping it opens FreeLimitPromptActivity for a result, with the stream in
        // EVENT.
        assertEquals(app.resources.getQuantityString(R.plurals.remaining_photos, free, free), screen.v<TextView>(R.id.eventTypeEditText).text.toString())
        screen.v<View>(R.id.eventTypeContainer).performClick()
        val upgrade = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(FreeLimitPromptActivity::class.java.name, upgrade.component!!.className)
        assertEquals(party.eventId, (upgrade.getSerializableExtra("EVENT") as Event).eventId)

        // Once a purchaseId is merged in, a newly opened settings screen shows purchased. Tapping
        // the row then opens PurchaseHistoryActivity for the same stream, not for a result.
        db.collection("events").document(party.eventId).set(mapOf("purchaseId" to "buy-1"), SetOptions.merge())
        screen = settingsScreen(stream(party.eventId))
        assertEquals(app.getString(R.string.purchased), screen.v<TextView>(R.id.eventTypeEditText).text.toString())
        screen.v<View>(R.id.eventTypeContainer).performClick()
        val history = shadowOf(screen).nextStartedActivity
        assertEquals(PurchaseHistoryActivity::class.java.name, history.component!!.className)
        assertEquals(party.eventId, (history.getSerializableExtra("EVENT") as Event).eventId)
    }

    /** The account settings, as the home screen's settings button opens them. */
    private fun accountSettings(): SettingsActivity {
        val main = launch(MainActivity::class.java, null)
        // The settings button is pressed only after EventManager.instance.myEvents holds at least
        // one stream.
        waitFor("the home screen's streams") { EventManager.instance.myEvents.isNotEmpty() }
        main.v<View>(R.id.settingsImageButton).performClick()
        return launch(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).also { idle() }
    }

    @Test
    fun accountSettingsShowTheUserAndOpenTheirRows() {
        val ann = signUp("Ann")
        val settings = accountSettings()
        assertEquals("Ann", settings.v<TextView>(R.id.displayNameTextView).text)
        // The default stream row shows the personal stream's title. The version reads 1.0, two
        // spaces, then (1).
        assertEquals(stream(ann.rawId).title, settings.v<TextView>(R.id.defaultEventTextView).text)
        assertEquals("1.0  (1)", settings.v<TextView>(R.id.appVersionTextView).text)

        // Clicks a row and returns the intent it started.
        fun open(id: Int): Intent = settings.v<View>(id).performClick().let { shadowOf(settings).nextStartedActivity }
        val privacy = open(R.id.privacyPolicyContainer)
        assertEquals(listOf(WebActivity::class.java.name, app.getString(R.string.title_privacy_policy)), listOf(privacy.component!!.className, privacy.getStringExtra("title")))
        // Privacy and terms open WebActivity with their own titles, and the privacy address uses
        // https.
        assertTrue(privacy.getStringExtra("url")!!.startsWith("https://"))
        assertEquals(app.getString(R.string.title_terms), open(R.id.termsOfUseContainer).getStringExtra("title"))
        val share = open(R.id.shareAppButton)
        // Share sends the share_app_message text. Review opens the store's details page for this
        // package, and contact fills in exactly one email address.
        assertEquals(listOf(Intent.ACTION_SEND, app.getString(R.string.share_app_message, "http://studio.example")), listOf(share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals("market://details?id=${app.packageName}", open(R.id.writeReviewButton).dataString)
        assertEquals(listOf("support@company.example"), open(R.id.contactUsButton).getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        settings.v<View>(R.id.showToolTipsSwitch).performClick()
        // One switch turns on both the main tooltips flag and the stream tooltips flag.
        assertTrue(SettingsHelper.getBoolean(app, "showMainTooltips", false) && SettingsHelper.getBoolean(app, "showStreamTooltips", false))

        settings.v<View>(R.id.fireTVContainer).performClick()
        val fireTV = shadowOf(settings).nextStartedActivityForResult
        val howTo = launch(FireTVHowToActivity::class.java, fireTV.intent)
        howTo.v<View>(R.id.cancel_button).performClick()
        shadowOf(settings).receiveResult(fireTV.intent, shadowOf(howTo).resultCode, shadowOf(howTo).resultIntent)
        // Cancelling the Fire TV guide and passing its result back closes the settings screen too.
        assertTrue(settings.isFinishing)
    }

    @Test
    fun purchaseHistoryListsPurchasesAndOpensTheirStream() {
        signUp("Ann")
        val party = party()
        val settings = accountSettings()
        settings.v<View>(R.id.puchaseHistoryContainer).performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        val history = launch(PurchaseHistoryActivity::class.java, started.intent)
        idle()
        // With no purchases, the empty text shows.
        assertEquals(View.VISIBLE, history.v<View>(R.id.noPurchasesTextView).visibility)

        val bought = EventUserPurchase().apply { productId = "com.cyvotor.eventphotos.stream"; createdAt = party.startDateTime!! }
        // Once added, the purchase is tied to Party. createdAt is set to Party's start, so the
        // row's date can be checked against it.
        AccountManager.instance.addPurchase(bought) { p, _ -> AccountManager.instance.associatePurchaseToStream(p, party, null) }
        val list = history.v<RecyclerView>(R.id.recyclerView)
        // Each check lays the list out again so that a newly bound row can be seen.
        waitFor("the purchase") { list.measure(0, 0); list.layout(0, 0, 1000, 1000); list.childCount == 1 && list.getChildAt(0).requireViewById<TextView>(R.id.streamNameTextView).text == "Party" }
        assertEquals(View.GONE, history.v<View>(R.id.noPurchasesTextView).visibility)
        assertEquals(DateTimeHelper.stringFromEventDate(party.startDateTime), list.getChildAt(0).requireViewById<TextView>(R.id.dateTextView).text)
        list.getChildAt(0).performClick()
        idle()
        val opened = shadowOf(history).nextStartedActivity
        // Tapping the row starts a screen carrying Party in its EVENT extra.
        assertEquals(party.eventId, (opened.getSerializableExtra("EVENT") as Event).eventId)

        history.v<View>(R.id.cancel_button).performClick()
        shadowOf(settings).receiveResult(started.intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        // Cancelling the history screen and passing its result back closes the account settings as
        // well.
        assertTrue(settings.isFinishing)
    }
}
