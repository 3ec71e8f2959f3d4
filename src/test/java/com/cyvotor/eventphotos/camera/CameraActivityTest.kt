/*
 * Opens a stream screen through the StreamScreens helpers, goes through the camera's permission
 * requests one at a time, and builds each screen the app starts. Results pass back by hand with
 * receiveResult. The photo and video tests end by reading the single asset stored for the stream
 * and the local file its URL points to. The timing tests move the main looper's clock forward to
 * reach the recording limit, and the last test seeds the pending-upload list in settings before
 * starting EventManager.
 */
package com.cyvotor.eventphotos.camera

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.burhanrashid52.imageeditor.EditImageActivity
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.StreamScreens
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.PendingAsset
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The camera from a stream: CameraActivity, its photo and video previews, and their uploads. */
class CameraActivityTest : StreamScreens() {

    @Test
    fun aPhotoTakenFromAStreamIsPreviewedEditedAndUploaded() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        val stream = open(eventId)
        val camera = startCamera(stream.get())

        // A picture closed in the preview is thrown away, and the camera stays open.
        camera.findViewById<View>(R.id.photoButton)!!.performClick()
        idle()
        var preview = screen(PhotoPreviewActivity::class.java, shadowOf(camera).nextStartedActivityForResult.intent).get()
        // The preview receives the picture as a file path; closing the preview deletes that file.
        val discarded = File(preview.intent.getStringExtra("BITMAP")!!)
        assertTrue(discarded.isFile)
        preview.findViewById<View>(R.id.closeButton)!!.performClick()
        assertFalse(discarded.exists())
        assertTrue(preview.isFinishing)

        camera.findViewById<View>(R.id.photoButton)!!.performClick()
        idle()
        val shown = shadowOf(camera).nextStartedActivityForResult
        preview = screen(PhotoPreviewActivity::class.java, shown.intent).get()
        assertNotNull(preview.findViewById<PhotoView>(R.id.previewImageView)!!.drawable)
        preview.findViewById<View>(R.id.editButton)!!.performClick()
        val editing = shadowOf(preview).nextStartedActivityForResult
        val editor = screen(EditImageActivity::class.java, editing.intent).get()
        // The editor's "Done" button, under its picture.
        (editor.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        shadowOf(preview).receiveResult(editing.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        preview.findViewById<View>(R.id.useButton)!!.performClick()
        // Using the edited picture returns the preview's result to the camera, which then finishes
        // and uploads it.
        shadowOf(camera).receiveResult(shown.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertTrue(camera.isFinishing)
        idle()

        val photo = assets(eventId).single()
        assertEquals(Enums.EventAssetType.Image.value, photo.type)
        assertEquals(ann.userId, photo.creatorId)
        // The asset's url is a file URI, and the upload's bytes are at its path.
        assertTrue(File(Uri.parse(photo.url).path!!).length() > 0)
    }

    @Test
    fun aVideoRecordedFromAStreamIsTimedPreviewedAndUploaded() {
        val eventId = personalStream(signUp("Ann"))
        val stream = open(eventId)
        val camera = startCamera(stream.get())
        val cameraView = camera.findViewById<CameraView>(R.id.cameraView)!!
        // Each tap switches the lens, so two taps go front and then back.
        camera.findViewById<View>(R.id.switchCameraButton)!!.performClick()
        assertEquals(CameraKit.Constants.FACING_FRONT, cameraView.facing)
        camera.findViewById<View>(R.id.switchCameraButton)!!.performClick()
        assertEquals(CameraKit.Constants.FACING_BACK, cameraView.facing)

        camera.findViewById<View>(R.id.recordVideoButton)!!.performClick()
        val time = camera.findViewById<TextView>(R.id.recordTimeTextView)!!
        assertEquals(View.VISIBLE, time.visibility)
        // The label counts down from ten seconds: after 3 seconds it reads 10 − 3 = 7, shown as
        // "7s".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("7s", time.text.toString())
        camera.findViewById<View>(R.id.stopRecordButton)!!.performClick()
        val shown = shadowOf(camera).nextStartedActivityForResult
        val path = shown.intent.getStringExtra("VIDEO_PATH")!!
        // The video handed to the preview has exactly the recorded bytes.
        assertTrue(File(path).readBytes().contentEquals(recording))
        decodableVideo(path)
        val preview = screen(VideoPreviewActivity::class.java, shown.intent).get()
        preview.findViewById<View>(R.id.useButton)!!.performClick()
        shadowOf(camera).receiveResult(shown.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertTrue(camera.isFinishing)
        idle()

        val video = assets(eventId).single()
        assertEquals(Enums.EventAssetType.Video.value, video.type)
        // A video asset stores a thumbnail file beside the video itself.
        assertTrue(File(Uri.parse(video.thumbnailUrl).path!!).isFile)
        assertTrue(File(Uri.parse(video.url).path!!).readBytes().contentEquals(recording))
    }

    @Test
    fun theRecordingStopsAtTenSecondsUnlessTheUserMayRecordLonger() {
        val stream = open(personalStream(signUp("Ann")))
        var camera = startCamera(stream.get())
        camera.findViewById<View>(R.id.recordVideoButton)!!.performClick()
        // At ten seconds the recording stops by itself: the preview opens and the stop button is
        // hidden.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(VideoPreviewActivity::class.java.name, shadowOf(camera).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(View.GONE, camera.findViewById<View>(R.id.stopRecordButton)!!.visibility)

        // Backed out of before the ten seconds end, the recording opens no preview afterwards: the
        // last screen started is still the camera.
        stream.get().findViewById<View>(R.id.photoButton)!!.performClick()
        idle()
        val left = screen(CameraActivity::class.java, shadowOf(stream.get()).nextStartedActivity)
        left.get().findViewById<View>(R.id.recordVideoButton)!!.performClick()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // peek leaves the intent in place, so this reads the last screen started without taking it
        // out.
        assertEquals(CameraActivity::class.java.name, shadowOf(left.get()).peekNextStartedActivityForResult().intent.component!!.className)

        // Ann's profile now lets her record without a limit.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        doc("users/$uid").set(mapOf("overrideVideoDuration" to true), SetOptions.merge())
        // Reloading the signed-in user brings the overrideVideoDuration flag into the app before
        // the next camera opens.
        AccountManager.instance.getEventUser(FirebaseAuth.getInstance().currentUser, null)
        idle()
        stream.get().findViewById<View>(R.id.photoButton)!!.performClick()
        idle()
        camera = screen(CameraActivity::class.java, shadowOf(stream.get()).nextStartedActivity).get()
        camera.findViewById<View>(R.id.recordVideoButton)!!.performClick()
        // Fifteen seconds is past the limit, yet no preview opens; the time label stays empty and
        // the stop button stays visible.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // The last screen started is still the camera: no preview opened.
        assertEquals(CameraActivity::class.java.name, shadowOf(camera).peekNextStartedActivityForResult().intent.component!!.className)
        assertEquals("", camera.findViewById<TextView>(R.id.recordTimeTextView)!!.text.toString())
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.stopRecordButton)!!.visibility)
    }

    @Test
    fun uploadsCutOffByTheAppsEndAreResumedAtTheNextStartOneAfterAnother() {
        val ann = signUp("Ann")
        val bob = signUp("Bob")
        // Bob signed up last and is the current user, so the resumed uploads run as him.
        storeStream("party", ann, bob) {}
        val event = doc("events/party").get().result.toObject(Event::class.java)!!.also { it.eventId = "party" }
        // Two photo files that exist and two paths, a photo and a video, whose files were never
        // written, in that order.
        val pending = listOf(photoFile("one"), File(app.cacheDir, "gone.jpg"), photoFile("two"), File(app.cacheDir, "gone.mp4")).map { file ->
            PendingAsset().also { it.event = event; it.assetID = file.name; it.uriString = Uri.fromFile(file).toString(); it.allowShare = true; it.isVideo = file.name.endsWith(".mp4") }
        }
        // As archiveUpload leaves Bob's list when the app ends before his uploads finish.
        SettingsHelper.setString(app, "PENDINGLIST", Gson().toJson(pending))

        // The app's next start loads the list and resumes once the connectivity check answers.
        EventManager.instance.initialize(app)
        // The wait ends when both photos are stored; the idle lets the failed uploads settle
        // before the list is checked.
        waitFor("the resumed uploads") { assets("party").size == 2 }
        idle()
        assertEquals(setOf("one.jpg", "two.jpg"), assets("party").map { it.assetId }.toSet())
        assertTrue(assets("party").all { it.creatorId == bob.userId })
        // The uploads whose files are gone, a photo and a video, failed and were dropped.
        assertEquals("[]", SettingsHelper.getString(app, "PENDINGLIST", null))
    }

    /**
     * Taps the stream's camera button, grants the permissions the app asks for one at a time, as
     * the user does, and builds the camera screen the app starts.
     */
    private fun startCamera(stream: EventDetailViewActivity): CameraActivity {
        // Taps the stream's camera button, which first asks for the permissions before opening the
        // camera.
        stream.findViewById<Button>(R.id.photoButton)!!.performClick()
        idle()
        for (permission in listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val asked = shadowOf(stream).lastRequestedPermission
            // Each request asks for one permission only, the camera first and storage second.
            assertEquals(listOf(permission), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(permission)
            // After each grant the result goes straight back to the stream screen, which then asks
            // for the next permission or starts the camera.
            stream.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val started = shadowOf(stream).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, started.component!!.className)
        return screen(CameraActivity::class.java, started).get()
    }
}
