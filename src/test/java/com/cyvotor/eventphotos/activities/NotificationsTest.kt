/*
 * Feeds FCM messages to FCMMessagingService and tray or link intents to MainActivity, then checks
 * which dialog appears and which screens start. push builds a RemoteMessage from a Bundle with the
 * notification's title and body plus eventId, an optional assetId and the type. photo and stream
 * seed and read the signed-in user's own stream, which is stored under the user's rawId. started
 * and latestDialog idle the main looper first, so the work posted by the service or by Firestore
 * has run before anything is read.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.DynamicLinkHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserDevice
import com.cyvotor.eventphotos.models.EventUserSettings
import com.cyvotor.eventphotos.services.FCMMessagingService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 19: push messages in the app and from the tray, the push token, and links into a stream. */
class NotificationsTest : AppTest() {

    @Test
    fun aPushShowsADialogWhoseViewOpensWhatItIsAbout() {
        val ann = signUp("Ann")
        photo(ann)
        val main = launch<MainActivity>(Intent(app, MainActivity::class.java))
        val service = Robolectric.setupService(FCMMessagingService::class.java)

        // An AssetAdded push with an asset id shows its title and body in an in-app dialog.
        service.onMessageReceived(push("New photo", "Ben added a photo", ann.rawId, "photo-1", Enums.EventNotificationType.AssetAdded))
        var dialog = latestDialog()
        assertEquals("New photo", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Ben added a photo", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button opens three screens in order, the home screen, the stream and then
        // the photo, with the event and the asset passed as extras.
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val opened = started(main)
        assertEquals(listOf("MainActivity", "EventDetailViewActivity", "ImageDetailActivity"), opened.map { it.component!!.shortClassName.substringAfterLast('.') })
        assertEquals(ann.rawId, (opened[1].getSerializableExtra("EVENT") as Event).eventId)
        assertEquals("photo-1", (opened[2].getSerializableExtra("SELECTED_ASSET") as EventAsset).assetId)

        // An UpgradeRequested push carries no asset and leads to FreeLimitPromptActivity for its
        // stream.
        service.onMessageReceived(push("Upgrade", "Ben asks you to upgrade", ann.rawId, null, Enums.EventNotificationType.UpgradeRequested))
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val prompt = started(main).last()
        assertEquals(FreeLimitPromptActivity::class.java.name, prompt.component!!.className)
        assertEquals(ann.rawId, (prompt.getSerializableExtra("EVENT") as Event).eventId)

        // A CreateStreamReminder push starts only CreateLandingActivity.
        service.onMessageReceived(push("New stream", "Create your first stream", ann.rawId, null, Enums.EventNotificationType.CreateStreamReminder))
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(CreateLandingActivity::class.java.name), started(main).map { it.component!!.className })

        service.onMessageReceived(push("Invite", "You are invited", ann.rawId, null, Enums.EventNotificationType.EventInvite))
        dialog = latestDialog()
        // The negative button only dismisses the dialog: it starts nothing.
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertEquals(emptyList<Intent>(), started(main))
    }

    @Test
    fun noPushDialogForTheStreamAlreadyOpen() {
        val ann = signUp("Ann")
        launch<EventDetailViewActivity>(EventDetailViewActivity.getIntent(app, stream(ann)))
        val service = Robolectric.setupService(FCMMessagingService::class.java)
        // The count of dialogs shown so far; a push about the open stream must not add to it.
        val shown = ShadowDialog.getShownDialogs().size
        service.onMessageReceived(push("New photo", "In this stream", ann.rawId, "photo-1", Enums.EventNotificationType.AssetAdded))
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // The same kind of push for another event id does show a dialog.
        service.onMessageReceived(push("New photo", "In another stream", "another", "photo-2", Enums.EventNotificationType.AssetAdded))
        assertEquals("In another stream", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aTrayTapOpensThePhotoOnce() {
        val ann = signUp("Ann")
        photo(ann)
        // A tray tap brings the push data as intent extras, with the type as the string form of
        // the enum's value.
        val tapped = Intent(app, MainActivity::class.java).putExtra("eventId", ann.rawId).putExtra("assetId", "photo-1")
            .putExtra("type", Enums.EventNotificationType.AssetAdded.value.toString())
        val main = launch<MainActivity>(tapped)
        val opened = started(main)
        assertEquals(listOf("MainActivity", "EventDetailViewActivity", "ImageDetailActivity"), opened.map { it.component!!.shortClassName.substringAfterLast('.') })
        assertEquals("photo-1", (opened[2].getSerializableExtra("SELECTED_ASSET") as EventAsset).assetId)
        // Resuming the top screen again must not repeat the navigation, so the tray extras act
        // only once.
        screens.last().pause().resume()
        idle()
        assertEquals(emptyList<Intent>(), started(main))
    }

    @Test
    fun aNewPushTokenIsStoredAndLogoutRemovesIt() {
        val ann = signUp("Ann")
        val service = Robolectric.setupService(FCMMessagingService::class.java)
        service.onNewToken("token-1")
        idle()
        // Each token is stored as a device document under the user; after the second token only
        // that one is left, and it is also cached in settings.
        assertEquals(listOf("token-1"), tokens(ann))
        service.onNewToken("token-2")
        idle()
        assertEquals(listOf("token-2"), tokens(ann))
        assertEquals("token-2", SettingsHelper.getString(app, "kNotificationTokenCacheKey", null))

        val profile = launch<RegisterActivity>(Intent(app, RegisterActivity::class.java))
        // Logging out from the profile screen finishes it, signs the user out and removes the
        // stored token.
        profile.findViewById<View>(R.id.logoutButton)!!.performClick()
        idle()
        assertTrue(profile.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(emptyList<String>(), tokens(ann))
    }

    @Test
    fun aStreamLinkJoinsTheStreamAndOpensThePhotoOnce() {
        val ann = signUp("Ann")
        val stream = stream(ann)
        // The link is made while Ann is signed in and carries her stream's member code and the
        // photo.
        val link = DynamicLinkHelper.generateUrl(app, stream, photo(ann), stream.getCodeByRole(Enums.EventUserRole.Member), true)
        // Ben signs up after the link is made, so he is the one who opens it.
        val ben = signUp("Ben")
        val main = launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        val opened = started(main)
        assertEquals(listOf("MainActivity", "EventDetailViewActivity", "ImageDetailActivity"), opened.map { it.component!!.shortClassName.substringAfterLast('.') })
        assertEquals("photo-1", (opened[2].getSerializableExtra("SELECTED_ASSET") as EventAsset).assetId)
        // Opening the link adds Ben to the members map and gives him a settings document with the
        // Member role.
        assertEquals(true, stream(ann).members[ben.userId])
        val role = db.collection("events").document(ann.rawId).collection("settings").document(ben.userId!!).get().result
        assertEquals(Enums.EventUserRole.Member.value, role.toObject(EventUserSettings::class.java)!!.role)

        // As with the tray tap, a further resume starts nothing.
        screens.last().pause().resume()
        idle()
        assertEquals(emptyList<Intent>(), started(main))
    }

    /**
     * The gcm.n keys hold the notification part of the message, and the other keys are its data.
     */
    private fun push(title: String, body: String, eventId: String, assetId: String?, type: Enums.EventNotificationType) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", title)
        putString("gcm.n.body", body)
        putString("eventId", eventId)
        // With no asset the key is left out entirely, not stored as null.
        assetId?.let { putString("assetId", it) }
        putString("type", type.value.toString())
    })

    /**
     * Writes an approved asset called photo-1, created by the owner, into the owner's stream and
     * returns it for use in link building.
     */
    private fun photo(owner: EventUser) = EventAsset().apply {
        assetId = "photo-1"
        creatorId = owner.userId
        state = Enums.EventAssetState.Approved.value
        db.collection("events").document(owner.rawId).collection("assets").document(assetId).set(map)
    }

    /**
     * Reads the owner's event document and sets eventId to the document's id on the object it
     * returns.
     */
    private fun stream(owner: EventUser) = db.collection("events").document(owner.rawId).get().result.toObject(Event::class.java)!!.apply { eventId = owner.rawId }

    /**
     * The token of every device document stored under the user, in query order.
     */
    private fun tokens(user: EventUser) = db.collection("users").document(user.rawId).collection("devices").get().result.documents
        .map { it.toObject(EventUserDevice::class.java)!!.token }

    /** The activities started since the last call, oldest first. */
    private fun started(activity: Activity): List<Intent> {
        idle()
        // Each nextStartedActivity call removes the newest intent and returns null once none are
        // left, so the list is built newest first and then reversed.
        return generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
    }

    private fun latestDialog(): AlertDialog {
        idle()
        // The test fails here unless the newest dialog is actually showing.
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

}
