/*
 * Drives MainActivity in Robolectric by seeding stream and user documents or Remote Config values,
 * building the home screen, tapping its controls, and then checking which screen started, which
 * dialog or view showed and what was stored. The private helpers write a stream with one role
 * settings document per member, read a stream's assets and the local file an upload leaves, start
 * the home screen signed in, and grant the permission asked for last. The tests idle the main
 * looper after each tap so queued callbacks and uploads run before the assertions. They drive the
 * lifecycle by hand (pause, stop, restart, resume) to stand for leaving the home screen and coming
 * back.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.camera.CameraActivity
import com.cyvotor.eventphotos.camera.PhotoPreviewActivity
import com.cyvotor.eventphotos.fragments.PromptUserViewFragment
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The home screen's own controls: quick camera, banner, upgrade prompt, tips, and images shared into the app. */
class MainActivityTest : AppTest() {
    /**
     * A fixed id for a second user who never signs in; the tests list it as a stream's owner or
     * member, and as the creator of seeded assets.
     */
    private val bob = "AA65D930bob"

    /**
     * The event's members map keeps only the user ids, each set to true, while each role goes into
     * that member's own settings document. The extra entries are added last with +, so a key there
     * replaces the default: mapOf("maxUploads" to 1) gives a stream that is full after one asset,
     * where the default allows 25.
     */
    private fun stream(id: String, title: String, owner: String, members: Map<String, Int>, extra: Map<String, Any> = emptyMap()) {
        db.collection("events").document(id).set(mapOf("title" to title, "ownerId" to owner, "state" to 0, "createdAt" to 1000L,
                "startDateTime" to 0L, "endDateTime" to 0L, "maxUploads" to 25, "members" to members.mapValues { true }) + extra)
        members.forEach { (user, role) -> db.collection("events").document(id).collection("settings").document(user)
                .set(mapOf("role" to role, "allowDownloadAndShare" to true)) }
    }

    /**
     * Returns the snapshot of the stream's assets subcollection; callers use size() in waits and
     * documents in checks.
     */
    private fun assets(stream: String) = db.collection("events").document(stream).collection("assets").get().result

    /**
     * The local file where an uploaded asset's bytes land. File.length() is 0 for a missing file,
     * so a check for length() > 0 shows that bytes were written.
     */
    private fun stored(stream: String, asset: String) = File(app.filesDir, "firebase-storage/events/$stream/$asset.jpg")

    /** The home screen of an app that starts with the user signed in (start-up loads the user and posts INITIALIZE_COMPLETE). */
    private fun startHome() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        AccountManager.instance.initialize(app)
        // Idling lets the account load queued by initialize finish, so the screen has the user
        // before a test taps anything.
        idle()
    }

    /** The user allows the permission the screen asked for last. */
    private fun allow(activity: Activity) {
        // Only the most recent request is recorded, so a screen that asks for two permissions one
        // after another needs two calls.
        val asked = shadowOf(activity).lastRequestedPermission
        // The grant comes first, so a later permission check by the app agrees with the result
        // delivered on the next line.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The result is delivered by calling the activity with the request's own code, as the
        // system would after the user taps Allow.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Collects the text of every TextView under a view, depth first in child order, and buttons
     * are included because they are TextViews. For the banner container this gives ["Tell us",
     * "Tap here"].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun quickCameraUploadsThePhotoToTheDefaultStream() {
        val ann = signUp("Ann")
        // photos is both the round and the number of assets expected once that round's upload
        // ends: 1, then 2.
        for (photos in 1..2) {
            // The second photo is taken when her settings in the stream can't be read: it uploads all the same.
            if (photos == 2) db.collection("events").document(ann.rawId).collection("settings").document(ann.userId!!).delete()
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = home.get()
            main.findViewById<Button>(R.id.takePictureImageButton)!!.performClick()
            idle()
            // Permissions are asked for only in the first round; the shadow app keeps the grants,
            // so the second tap goes straight to the camera.
            if (photos == 1) {
                allow(main)
                allow(main)
            }
            val cameraIntent = shadowOf(main).nextStartedActivity
            assertEquals(CameraActivity::class.java.name, cameraIntent.component!!.className)
            // The home screen is paused and stopped while the camera covers it, as on a device.
            home.pause().stop()

            val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent).setup().get()
            camera.findViewById<View>(R.id.photoButton)!!.performClick()
            idle()
            val previewRequest = shadowOf(camera).nextStartedActivityForResult
            val preview = Robolectric.buildActivity(PhotoPreviewActivity::class.java, previewRequest.intent).setup().get()
            preview.findViewById<Button>(R.id.useButton)!!.performClick()
            // The preview's result is handed back to the camera by hand, because these activities
            // are built separately and no result passes between them by itself.
            shadowOf(camera).receiveResult(previewRequest.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
            assertTrue(preview.isFinishing && camera.isFinishing)
            // The home screen comes back to the front before the wait, as it does when the camera
            // closes.
            home.restart().resume()

            waitFor("the photo's asset") { assets(ann.rawId).size() == photos }
            // Destroyed so the next round builds a new home screen that reads its settings again.
            home.pause().stop().destroy()
        }
        // Both rounds land in Ann's default stream, the event stored under her rawId, each with a
        // non-empty stored file and Ann as creator.
        for (asset in assets(ann.rawId).documents) {
            assertTrue(stored(ann.rawId, asset.id).length() > 0)
            assertEquals(ann.userId, asset.toObject(EventAsset::class.java)!!.creatorId)
        }
    }

    @Test
    fun quickCameraRefusesAFullOrLockedDefaultStream() {
        val ann = signUp("Ann")
        val annId = ann.userId!!
        // mine is Ann's own stream and bobs is one where she has role 2; maxUploads 1 makes the
        // single asset added below fill each one. locked is not full but carries locked true.
        stream("mine", "Mine full", annId, mapOf(annId to 3), mapOf("maxUploads" to 1))
        stream("bobs", "Bob's full", bob, mapOf(bob to 3, annId to 2), mapOf("maxUploads" to 1))
        stream("locked", "Locked", bob, mapOf(bob to 3, annId to 2), mapOf("locked" to true))
        for (id in listOf("mine", "bobs")) {
            db.collection("events").document(id).collection("assets").document("a1").set(mapOf("state" to 1, "type" to 0, "createdAt" to 1L, "creatorId" to bob))
        }
        // For each default stream, the result is either the started screen as "class requestCode
        // eventId" or, when nothing started, the message of the dialog shown.
        val shown = listOf("mine", "bobs", "locked").map { id ->
            db.collection("users").document(ann.rawId).set(mapOf("defaultEventId" to id), SetOptions.merge())
            val home = startHome()
            home.get().findViewById<Button>(R.id.takePictureImageButton)!!.performClick()
            idle()
            val started = shadowOf(home.get()).nextStartedActivityForResult
            home.pause().stop().destroy()
            started?.let { "${it.intent.component!!.shortClassName} ${it.requestCode} ${(it.intent.getSerializableExtra("EVENT") as Event).eventId}" } ?: dialogMessage()
        }
        // Her own full stream opens FreeLimitPromptActivity for result with code 4556. A full
        // stream she only belongs to shows the exceeded-uploads message, and the locked one shows
        // the lockout message.
        assertEquals(listOf(".activities.FreeLimitPromptActivity 4556 mine", app.getString(R.string.user_stream_exceeded_max_uploads),
                app.getString(R.string.event_locked_out)), shown)
        // A member's full stream asks its owner for more room with an archive job.
        assertEquals("bobs", db.collection("jobs").get().result.documents.single().toObject(EventJob::class.java)!!.eventId)
    }

    @Test
    fun homeBannerShowsCountsClosesAndActs() {
        signUp("Ann")
        // The key names the counter kept in SettingsHelper, and showCount 3 caps how many visits
        // show the banner. In this test bannerAction 1 leads to a mail intent and 3 to
        // RegisterActivity.
        val banner = """{"title":"Tell us","subtitle":"Tap here","backgroundColor":"#336699","backgroundAlpha":1.0,"key":"feedback_banner","bannerAction":1,"showCount":3,"dismissable":true,"clickable":true}"""
        remoteConfig("home_banner_show" to "true", "home_banner_config" to banner)
        val home = startHome()
        val main = home.get()
        val container = main.findViewById<View>(R.id.bannerContainer)!!
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(listOf("Tell us", "Tap here"), texts(container))
        // backgroundAlpha 1.0 makes #336699 fully opaque, hence the 0xFF in the top byte.
        assertEquals(0xFF336699.toInt(), (container.background as ColorDrawable).color)
        // The first showing already counts as one.
        assertEquals(1, SettingsHelper.getInt(main, "feedback_banner", 0))

        container.performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(app.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        main.findViewById<View>(R.id.bannerCloseImageView)!!.performClick()
        // Closing hides the banner for this visit only; the next resume decides again.
        assertEquals(View.GONE, container.visibility)

        // Each resume is a new visit. The count goes to 2 and then 3 with the banner showing, and
        // on the third resume the count has reached showCount, so the banner stays hidden and the
        // count stays at 3.
        home.pause().resume()
        home.pause().resume()
        assertEquals(View.VISIBLE, container.visibility)
        home.pause().resume()
        assertEquals(View.GONE, container.visibility)
        assertEquals(3, SettingsHelper.getInt(main, "feedback_banner", 0))

        // A new key starts its own count at zero, so the banner shows again; the action is changed
        // from 1 to 3 at the same time.
        remoteConfig("home_banner_config" to banner.replace("feedback_banner", "account_banner").replace("\"bannerAction\":1", "\"bannerAction\":3"))
        // Fetching applies the new config to the open screen without a new visit, so the tap below
        // uses action 3.
        ConfigManager.getInstance().fetchConfig()
        idle()
        container.performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With no show count the banner is not counted: it shows on every visit.
        remoteConfig("home_banner_config" to banner.replace("\"showCount\":3,", ""))
        ConfigManager.getInstance().fetchConfig()
        idle()
        home.pause().resume()
        assertEquals(View.VISIBLE, container.visibility)
    }

    @Test
    fun aMinimumVersionAboveTheAppsShowsTheUpgradePrompt() {
        signUp("Ann")
        // A minimum version code of 1 brings no prompt and 2 does, so the app's own version code
        // is at least 1 and below 2.
        remoteConfig("android_force_update_required" to "true", "android_force_update_current_version_code" to "1")
        val main = startHome().get()
        assertNull(main.supportFragmentManager.findFragmentByTag("fragment_alert"))

        remoteConfig("android_force_update_current_version_code" to "2")
        ConfigManager.getInstance().fetchConfig()
        idle()
        // The prompt appears on the screen already open, right after the fetch, without a restart.
        val prompt = main.supportFragmentManager.findFragmentByTag("fragment_alert") as PromptUserViewFragment
        assertTrue(prompt.dialog!!.isShowing)
        assertTrue(texts(prompt.requireView()).contains(app.getString(R.string.force_upgrade)))
    }

    @Test
    fun tipsShowOneAfterTheOther() {
        signUp("Ann")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // One click flips the tips setting, after which the home screen shows tips.
        settings.get().findViewById<SwitchCompat>(R.id.showToolTipsSwitch)!!.performClick()
        settings.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        val first = app.getString(R.string.set_default_event_tip)
        val second = app.getString(R.string.main_camera_tip)

        // idleFor moves the looper's clock forward. After 1.6 s only the first tip shows, and 4.6
        // s later (6.2 s in all) it has given way to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(texts(decor).contains(first))
        assertFalse(texts(decor).contains(second))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600))
        assertFalse(texts(decor).contains(first))
        assertTrue(texts(decor).contains(second))
    }

    @Test
    fun imagesSharedFromAnotherAppUploadToTheChosenStream() {
        val ann = signUp("Ann").userId!!
        stream("party", "Party", bob, mapOf(bob to 3, ann to 2))
        val images = arrayListOf(Uri.parse("content://gallery.example/images/1"), Uri.parse("content://gallery.example/images/2"))
        // A tiny 4x4 bitmap is JPEG-encoded, so each shared image has real bytes to decode and
        // upload.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Each URI gets its own stream over the same bytes, since a stream can be read only once.
        images.forEach { shadowOf(app.contentResolver).registerInputStream(it, jpeg.inputStream()) }
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
        // The share intent starts the home screen, which then asks which stream to upload to.
        val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The items are read as strings and only compared as a set, so the order of the list does
        // not matter.
        val offered = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(setOf("My photos", "Party"), offered.toSet())
        // Party is picked by its position in the list, wherever it falls.
        dialog.listView.performItemClick(null, offered.indexOf("Party"), 0)
        waitFor("both uploads") { assets("party").size() == 2 }
        assertTrue(assets("party").documents.all { stored("party", it.id).length() > 0 })
        // The newest start comes out first: the stream screen, then the MainActivity start before
        // it, and then nothing more.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(EventDetailViewActivity::class.java.name, opened.component!!.className)
        assertEquals("party", (opened.getSerializableExtra("EVENT") as Event).eventId)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
