/*
 * Tests the stream screen end to end under Robolectric. Each test signs users up and writes
 * events, member settings and assets straight into Firestore, then opens EventDetailViewActivity
 * through StreamScreens.open. It then taps views and menu items and checks the GalleryFragment's
 * list, the views, the dialogs, the intents the screen starts and the documents it writes back.
 * Writes made while a screen is open reach it through its live queries, so each such write is
 * followed by idle() before anything is asserted. StreamScreens holds the helpers these tests
 * share, and every screen it builds is added to AppTest's screens list.
 */
package com.cyvotor.eventphotos.activities

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.layOutAgain
import com.cyvotor.eventphotos.fragments.GalleryFragment
import com.cyvotor.eventphotos.fragments.MembersFragment
import com.cyvotor.eventphotos.fragments.SettingsFragment
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The stream screen: EventDetailViewActivity with its GalleryFragment. */
class EventDetailViewActivityTest : StreamScreens() {

    @Test
    fun openingAStreamShowsItsAssetsLiveAndClosesWhenItIsDeleted() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        storeAsset(eventId, "a1", Enums.EventAssetState.Approved, 1000)
        storeAsset(eventId, "a2", Enums.EventAssetState.NeedApproval, 2000)
        val controller = open(eventId)
        val gallery = gallery(controller.get())
        // The newest createdAt comes first, so a2 (2000) is listed before a1 (1000). For the
        // stream's owner, the asset still awaiting approval is listed as well.
        assertEquals(listOf("a2", "a1"), gallery.assetList.map { it.assetId })
        // Opening the screen writes a positive lastViewedAt into Ann's settings document for this
        // stream.
        assertTrue(doc("events/$eventId/settings/${ann.userId}").get().result.toObject(EventUserSettings::class.java)!!.lastViewedAt!! > 0)

        // This asset is stored after the screen is open, so it can only arrive through the
        // screen's live query; idle() lets that update land before the asserts.
        storeAsset(eventId, "a3", Enums.EventAssetState.Approved, 3000)
        idle()
        assertEquals(listOf("a3", "a2", "a1"), gallery.assetList.map { it.assetId })
        // The adapter's count matches the list, which shows that the grid draws every listed
        // asset.
        assertEquals(3, controller.get().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)

        // The merge write changes only the event's state field. Seeing Deleted, the screen
        // finishes itself.
        doc("events/$eventId").set(mapOf("state" to Enums.EventState.Deleted.value), SetOptions.merge())
        idle()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theStreamBannerShowsAsRemoteConfigSaysActsAndCloses() {
        val eventId = personalStream(signUp("Ann"))
        // The console switches on the stream banner its defaults describe (feedback, shown 3 times).
        remoteConfig("stream_banner_show" to "true")
        // The fetched values must be in place before the screen is opened, because opening is when
        // it reads them.
        ConfigManager.getInstance().fetchConfig()
        idle()
        val controller = open(eventId)
        val activity = controller.get()
        val banner = activity.findViewById<View>(R.id.bannerContainer)!!
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Tell us what you think", activity.findViewById<TextView>(R.id.bannerTitleTextView)!!.text.toString())
        banner.performClick()
        // Tapping the feedback banner starts a share intent (ACTION_SEND).
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<View>(R.id.bannerCloseImageView)!!.performClick()
        assertEquals(View.GONE, banner.visibility)

        // With no show count the banner is not counted: it shows on every visit.
        remoteConfig("stream_banner_config" to """{"title":"Tell us","subtitle":"Tap here","backgroundColor":"#37474F","backgroundAlpha":1.0,"key":"stream_banner_feedback","bannerAction":1,"dismissable":true,"clickable":true,"accountRequired":false}""")
        // This config has no show-count field.
        ConfigManager.getInstance().fetchConfig()
        idle()
        // Pausing and resuming stands in for leaving the screen and coming back. The banner closed
        // above is visible again.
        controller.pause().resume()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun anAdminMadeAMemberNoLongerListsPhotosAwaitingApproval() {
        val ann = signUp("Ann")
        val bob = signUp("Bob")
        // Bob, an admin of a moderated stream, opens it.
        storeStream("party", ann, bob, Enums.EventUserRole.Admin) { isRequireModeration = true }
        storeAsset("party", "a1", Enums.EventAssetState.Approved, 1000, creator = ann)
        val activity = open("party").get()
        assertEquals(listOf("a1"), activity.assetList.map { it.assetId })

        // Bob is demoted to Member while the screen is open, through a merge write on his settings
        // document.
        doc("events/party/settings/${bob.userId}").set(mapOf("role" to Enums.EventUserRole.Member.value), SetOptions.merge())
        idle()
        storeAsset("party", "w1", Enums.EventAssetState.NeedApproval, 2000, creator = ann)
        idle()
        // The new asset w1 awaits approval and stays out of Bob's list, so the screen applied his
        // new role live.
        assertEquals(listOf("a1"), activity.assetList.map { it.assetId })
    }

    @Test
    fun theSortActionOrdersAndFiltersTheGridAndIsRemembered() {
        val eventId = personalStream(signUp("Ann"))
        storeAsset(eventId, "photo", Enums.EventAssetState.Approved, 1000)
        storeAsset(eventId, "video", Enums.EventAssetState.Approved, 2000, Enums.EventAssetType.Video)
        storeAsset(eventId, "waiting", Enums.EventAssetState.NeedApproval, 3000)
        val controller = open(eventId)
        val gallery = gallery(controller.get())
        // With this pick the grid runs by rising createdAt: photo (1000), video (2000), waiting
        // (3000).
        pickSortItem(controller.get(), R.id.action_sort_descending)
        assertEquals(listOf("photo", "video", "waiting"), gallery.assetList.map { it.assetId })
        // Back on the screen, a frame drawn and the other order picked before the cells' likes
        // have loaded: that order holds.
        val grid = controller.get().findViewById<RecyclerView>(R.id.recyclerView)!!
        controller.pause().resume()
        // Forces a layout pass so that a frame of the grid is drawn.
        grid.layOutAgain()
        // The menu is opened and the item picked with no idle() in between, unlike pickSortItem,
        // so the pick lands before the cells' pending work has run.
        shadowOf(controller.get()).clickMenuItem(R.id.action_sort)
        pickFromPopup(R.id.action_sort_ascending)
        assertEquals(listOf("waiting", "video", "photo"), gallery.assetList.map { it.assetId })
        pickSortItem(controller.get(), R.id.action_sort_descending)
        // The moderation filter keeps only the asset in NeedApproval.
        pickSortItem(controller.get(), R.id.action_filter_moderation)
        assertEquals(listOf("waiting"), gallery.assetList.map { it.assetId })
        pickSortItem(controller.get(), R.id.action_filter_all)
        // The state filter is reset to all first, so the type filter alone leaves the single
        // video.
        pickSortItem(controller.get(), R.id.action_type_video)
        assertEquals(listOf("video"), gallery.assetList.map { it.assetId })
        pickSortItem(controller.get(), R.id.action_filter_approved)
        shadowOf(controller.get()).clickMenuItem(R.id.action_sort)
        // Each of the popup's three groups marks one item: the order, the state filter and the
        // type filter.
        assertEquals(listOf(R.id.action_sort_descending, R.id.action_filter_approved, R.id.action_type_video), popupMarks())
        // The screen is closed so that the next open starts fresh from what was stored.
        controller.close()

        // The order and the state filter are remembered; the type filter is not.
        storeAsset(eventId, "later", Enums.EventAssetState.ModeratedApproved, 4000)
        // The order picked above is kept, and so is the approved filter, which also admits
        // ModeratedApproved. The video reappears because the type filter was dropped, and the
        // waiting asset stays hidden.
        val again = open(eventId)
        assertEquals(listOf("photo", "video", "later"), gallery(again.get()).assetList.map { it.assetId })
    }

    @Test
    fun addPicksSeveralPhotosFromTheLibraryAndUploadsEach() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        // The add flow runs with external-storage write permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = open(eventId)
        val gallery = gallery(controller.get())

        addFromLibrary(controller.get(), "one", "two")
        // Right after the picker answers, and before idle(), the gallery holds one Pending
        // placeholder per picked photo.
        assertEquals(listOf(Enums.EventAssetState.Pending.value, Enums.EventAssetState.Pending.value), gallery.assetList.map { it.state })
        idle()
        val stored = assets(eventId)
        assertEquals(2, stored.size)
        for (asset in stored) {
            assertEquals(Enums.EventAssetState.Approved.value, asset.state)
            assertEquals(Enums.EventAssetType.Image.value, asset.type)
            assertEquals(ann.userId, asset.creatorId)
            // Each stored URL is a file URI whose path exists on the device.
            assertTrue(File(Uri.parse(asset.url).path!!).isFile)
        }
        // Once the uploads finish, the placeholders have given way to the stored assets, with the
        // same ids and none left Pending.
        assertEquals(stored.map { it.assetId }.toSet(), gallery.assetList.map { it.assetId }.toSet())
        assertTrue(gallery.assetList.none { it.state == Enums.EventAssetState.Pending.value })
    }

    @Test
    fun addPicksAVideoAndUploadsItWithItsThumbnail() {
        val eventId = personalStream(signUp("Ann"))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = open(eventId)
        val activity = controller.get()

        activity.findViewById<View>(R.id.addButton)!!.performClick()
        idle()
        // Row 1 of the add dialog is video, which starts a chooser intent.
        chooseFromDialog(1)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://media/external/video/media/7")
        // The content resolver answers the picked URI with the recording's bytes.
        shadowOf(app.contentResolver).registerInputStream(picked, recording.inputStream())
        // The app copies the picked video to a cache file named by the second it is made (within a
        // minute on a busy machine).
        val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        // Every name the next 60 seconds could produce gets decoder metadata, so whichever name
        // the copy actually takes is decodable.
        for (s in 0..59) decodableVideo(File(app.externalCacheDir, "event_cache/tempFile-" + format.format(Date(System.currentTimeMillis() + s * 1000))).path)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        idle()

        // The decoder finds no track longer than the limit in it, so it is uploaded as it is.
        val video = assets(eventId).single()
        assertEquals(Enums.EventAssetType.Video.value, video.type)
        assertEquals(Enums.EventAssetState.Approved.value, video.state)
        assertTrue(File(Uri.parse(video.thumbnailUrl).path!!).isFile)
        // The uploaded file's bytes equal the recording, so the video was stored unchanged.
        assertTrue(File(Uri.parse(video.url).path!!).readBytes().contentEquals(recording))
        assertEquals(listOf(video.assetId), gallery(activity).assetList.map { it.assetId })

        // A picked video that can no longer be read is let go, and nothing more is uploaded.
        activity.findViewById<View>(R.id.addButton)!!.performClick()
        idle()
        chooseFromDialog(1)
        val again = shadowOf(activity).nextStartedActivityForResult
        val gone = Uri.parse("content://media/external/video/media/8")
        // Opening this URI now throws FileNotFoundException.
        shadowOf(app.contentResolver).registerInputStreamSupplier(gone) { throw FileNotFoundException(gone.toString()) }
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(gone))
        idle()
        // Still only the first video is stored.
        assertEquals(listOf(video.assetId), assets(eventId).map { it.assetId })
    }

    @Test
    fun zipCreatesAnArchiveJobOfTheTickedPhotos() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        for (i in 1..3) storeAsset(eventId, "p$i", Enums.EventAssetState.Approved, i * 1000L, creator = ann)
        val controller = open(eventId)
        val activity = controller.get()
        val zipBar = activity.findViewById<View>(R.id.bottomNavigationBarZip)!!

        // Nothing ticked: the harmless mistake the screen checks for.
        shadowOf(activity).clickMenuItem(R.id.action_select)
        idle()
        assertEquals(View.VISIBLE, zipBar.visibility)
        activity.findViewById<View>(R.id.zipButton)!!.performClick()
        idle()
        assertEquals(activity.getString(R.string.no_job_assets), dialogMessage())
        // Zipping with nothing ticked shows the message and also leaves select mode.
        assertEquals(View.GONE, zipBar.visibility)

        shadowOf(activity).clickMenuItem(R.id.action_select)
        idle()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The grid runs newest first, p3, p2, p1, so positions 0 and 2 tick p3 and p1.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        activity.findViewById<View>(R.id.zipButton)!!.performClick()
        idle()
        assertEquals(activity.getString(R.string.archive_job_created), dialogMessage())
        // The jobs collection holds exactly one job, the one written here.
        val job = store.collection("jobs").get().result.single().toObject(EventJob::class.java)
        assertEquals(Enums.JobType.Archive.ordinal, job.type)
        assertEquals(eventId, job.eventId)
        assertEquals(setOf("p3", "p1"), job.assets.keys)
        assertEquals(View.GONE, zipBar.visibility)

        // A photo Ann may not share is locked in select mode; a new photo of hers that takes its
        // cell can be ticked.
        storeAsset(eventId, "theirs", Enums.EventAssetState.Approved, 4000L)
        shadowOf(activity).clickMenuItem(R.id.action_select)
        idle()
        storeAsset(eventId, "p5", Enums.EventAssetState.Approved, 5000L, creator = ann)
        idle()
        // After p5 arrives the order is p5, theirs, p3, p2, p1. Only position 1 (theirs) is
        // disabled, and p5 is enabled in position 0, the cell theirs held before.
        assertEquals(listOf(true, false, true, true, true), (0..4).map { grid.findViewHolderForAdapterPosition(it)!!.itemView.isEnabled })
    }

    @Test
    fun membersInfoAndATappedPhotoOpenTheirScreens() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        for (i in 1..3) storeAsset(eventId, "p$i", Enums.EventAssetState.Approved, i * 1000L, creator = ann)
        val controller = open(eventId)
        val activity = controller.get()

        activity.findViewById<View>(R.id.membersButton)!!.performClick()
        // The members button starts ContainerActivity, which hosts MembersFragment with a filled
        // list.
        val members = screen(ContainerActivity::class.java, shadowOf(activity).nextStartedActivity).get()
        idle()
        assertTrue(members.supportFragmentManager.fragments.single() is MembersFragment)
        assertTrue(members.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount > 0)

        activity.findViewById<View>(R.id.infoButton)!!.performClick()
        val info = screen(ContainerActivity::class.java, shadowOf(activity).nextStartedActivity).get()
        idle()
        assertTrue(info.supportFragmentManager.fragments.single() is SettingsFragment)

        // Tapping the cell at position 1 starts the photo screen for a result.
        activity.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val detail = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2345, detail.requestCode)
        val photo = screen(ImageDetailActivity::class.java, detail.intent).get()
        idle()
        val pager = photo.findViewById<ViewPager>(R.id.viewPager)!!
        assertEquals(3, pager.adapter!!.count)
        // The pager holds all three assets and opens on the tapped position.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun aFillingFreeStreamShowsItsBannerLimitsThePickerAndLeadsTheOwnerToUpgrade() {
        val ann = signUp("Ann")
        val eventId = personalStream(ann)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Twenty stored photos already bring up the upgrade banner.
        for (i in 1..20) storeAsset(eventId, "p$i", Enums.EventAssetState.Approved, i * 1000L, creator = ann)
        val controller = open(eventId)
        val activity = controller.get()
        val banner = activity.findViewById<View>(R.id.streamLimitBannerContainer)!!
        val bannerText = activity.findViewById<TextView>(R.id.freeStreamDescriptionTextView)!!
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.upgrade_free_stream), bannerText.text.toString())
        // Remote Config leaves the stream banner off.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bannerContainer)!!.visibility)

        // Three more make 23, and the banner text changes to almost full.
        for (i in 21..23) storeAsset(eventId, "p$i", Enums.EventAssetState.Approved, i * 1000L, creator = ann)
        idle()
        assertEquals(activity.getString(R.string.free_stream_almost_full), bannerText.text.toString())

        // Two uploads are left of the free 25, so of three photos picked two are uploaded.
        addFromLibrary(activity, "one", "two", "three")
        idle()
        // 23 stored plus 2 uploaded make 25.
        assertEquals(25, assets(eventId).size)
        assertEquals(activity.getString(R.string.free_stream_full), bannerText.text.toString())

        // On a full stream the photo button starts FreeLimitPromptActivity for a result, with
        // request code UPGRADE.
        activity.findViewById<View>(R.id.photoButton)!!.performClick()
        idle()
        val upgrade = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FreeLimitPromptActivity::class.java.name, upgrade.intent.component!!.className)
        assertEquals(EventDetailViewActivity.UPGRADE, upgrade.requestCode)
        // Tapping the limit banner starts the same prompt.
        banner.performClick()
        assertEquals(FreeLimitPromptActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aMembersUploadsFollowTheStreamsRulesAndRole() {
        val ann = signUp("Ann")
        val bob = signUp("Bob")
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        val day = 24 * 3600_000L
        val now = System.currentTimeMillis()
        // With a limit of 1 and p1 stored, the stream is already at its limit.
        storeStream("full", ann, bob) { maxUploads = 1 }
        storeAsset("full", "p1", Enums.EventAssetState.Approved, 1000, creator = ann)
        storeStream("moderated", ann, bob) { isRequireModeration = true }
        storeStream("locked", ann, bob) { isLocked = true }
        // This event ended three days ago. The next one starts three days from now.
        storeStream("ended", ann, bob) { type = Enums.EventType.Event.value; startDateTime = now - 5 * day; endDateTime = now - 3 * day }
        storeStream("soon", ann, bob) { type = Enums.EventType.Event.value; startDateTime = now + 3 * day; endDateTime = now + 4 * day }
        // Bob holds only the Viewer role in this stream.
        storeStream("viewing", ann, bob, Enums.EventUserRole.Viewer) {}

        assertEquals(app.getString(R.string.user_stream_exceeded_max_uploads), refusal("full", R.id.addButton))
        // Bob's refused upload in the full stream also wrote an UpgradeRequest job for that
        // stream, the only job in the collection.
        val request = store.collection("jobs").get().result.single().toObject(EventJob::class.java)
        assertEquals(Enums.JobType.UpgradeRequest.ordinal, request.type)
        assertEquals("full", request.eventId)
        assertEquals(app.getString(R.string.event_locked_out), refusal("locked", R.id.addButton))
        assertEquals(app.getString(R.string.event_expired), refusal("ended", R.id.addButton))
        assertEquals(app.getString(R.string.event_locked_until_start, 24), refusal("soon", R.id.addButton))
        assertEquals(app.getString(R.string.viewer_permission_limit), refusal("viewing", R.id.addButton))
        // A viewer is refused zipping too.
        assertEquals(app.getString(R.string.viewer_permission_limit), refusal("viewing", R.id.zipButton))

        // In a moderated stream a member's photo waits for approval, out of the member's grid.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = open("moderated")
        addFromLibrary(controller.get(), "one")
        idle()
        val waiting = assets("moderated").single()
        assertEquals(Enums.EventAssetState.NeedApproval.value, waiting.state)
        assertEquals(bob.userId, waiting.creatorId)
        // Bob's own waiting photo is not in his grid.
        assertTrue(gallery(controller.get()).assetList.isEmpty())

        // An admin's photo in a moderated stream is approved at once, and recorded as approved.
        storeStream("moderating", ann, bob, Enums.EventUserRole.Admin) { isRequireModeration = true }
        addFromLibrary(open("moderating").get(), "two")
        idle()
        val approved = assets("moderating").single()
        assertEquals(Enums.EventAssetState.Approved.value, approved.state)
        assertTrue(approved.isApproved)

        // A stream whose limit is 0 has none: all the photos picked are uploaded.
        storeStream("unlimited", ann, bob) { maxUploads = 0 }
        storeAsset("unlimited", "p1", Enums.EventAssetState.Approved, 1000, creator = ann)
        addFromLibrary(open("unlimited").get(), "three", "four")
        idle()
        // One stored photo plus two uploaded make 3.
        assertEquals(3, assets("unlimited").size)
    }

    @Test
    fun aGuestIsAskedForAnAccountOrStoppedAtTheGuestLimit() {
        val ann = signUp("Ann")
        var created = false
        // A throwaway activity hosts the anonymous sign-up, and the listener sets created when it
        // completes.
        AccountManager.instance.createAnonymousAccount(Robolectric.buildActivity(Activity::class.java).setup().get(), null, CompletionListener { created = it })
        waitFor("the guest account") { created }
        val guest = AccountManager.instance.currentUser!!
        // The guest is a member of Ann's stream. The guest's own stream gets ten photos below.
        storeStream("party", ann, guest) {}
        val own = personalStream(guest)
        for (i in 1..10) storeAsset(own, "p$i", Enums.EventAssetState.Approved, i * 1000L, creator = guest)

        assertEquals(app.getString(R.string.account_required), refusal("party", R.id.addButton))
        assertEquals(app.getString(R.string.account_required), refusal("party", R.id.zipButton))
        // With ten photos stored, the photo button in the guest's own stream is refused with the
        // guest limit.
        assertEquals(app.getString(R.string.anonymous_limit_reached), refusal(own, R.id.photoButton))
    }

    /**
     * Opens the stream, taps the button (the zip button in select mode) and returns the message
     * the screen shows instead.
     */
    private fun refusal(eventId: String, button: Int): String {
        val controller = open(eventId)
        // The zip button sits in the bar that only select mode shows, so select mode is entered
        // first.
        if (button == R.id.zipButton) shadowOf(controller.get()).clickMenuItem(R.id.action_select)
        controller.get().findViewById<View>(button)!!.performClick()
        idle()
        // Returns the message of the dialog the refused tap brought up.
        return dialogMessage()
    }

    /** Taps add, chooses the library and answers the platform's picker with these photos. */
    private fun addFromLibrary(activity: EventDetailViewActivity, vararg names: String) {
        activity.findViewById<View>(R.id.addButton)!!.performClick()
        idle()
        // Row 0 of the add dialog is the library, which starts an ACTION_GET_CONTENT picker.
        chooseFromDialog(0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The first photo seeds the ClipData and each further name is appended as an item. The
        // result is therefore carried in clipData rather than in data, as a multi-photo pick
        // returns it.
        val clip = ClipData.newRawUri(null, Uri.fromFile(photoFile(names[0])))
        for (name in names.drop(1)) clip.addItem(ClipData.Item(Uri.fromFile(photoFile(name))))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /**
     * Opens the sort menu, idles so the popup is showing, then picks the item from it.
     */
    private fun pickSortItem(activity: EventDetailViewActivity, itemId: Int) {
        shadowOf(activity).clickMenuItem(R.id.action_sort)
        idle()
        pickFromPopup(itemId)
    }
}

/** What the tests of a stream and its uploads share: its screen, its data and the device. */
abstract class StreamScreens : AppTest() {
    /**
     * Looks up the Firestore instance on each access.
     */
    protected val store get() = FirebaseFirestore.getInstance()

    /** Builds and shows a screen the app started; it is closed after the test. */
    protected fun <T : Activity> screen(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }

    /** The camera stand-in's recording: an MP4 file-type header. */
    protected val recording = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)

    /** The id of the user's personal stream. */
    protected fun personalStream(user: EventUser) = user.userId!!.removePrefix("AA65D930")

    /**
     * Reads the event document and sets its eventId to the path's id before building the screen's
     * intent. It then idles, so the screen's first queries have landed before the caller asserts.
     */
    protected fun open(eventId: String): ActivityController<EventDetailViewActivity> {
        val event = doc("events/$eventId").get().result.toObject(Event::class.java)!!
        event.eventId = eventId
        val controller = screen(EventDetailViewActivity::class.java, EventDetailViewActivity.getIntent(app, event))
        idle()
        return controller
    }

    /**
     * Finds the gallery by its fragment tag "GALLERY". The cast throws if no such fragment is
     * attached.
     */
    protected fun gallery(activity: EventDetailViewActivity) =
        activity.supportFragmentManager.findFragmentByTag("GALLERY") as GalleryFragment

    /**
     * Each asset's assetId is taken from its document id.
     */
    protected fun assets(eventId: String): List<EventAsset> =
        store.collection("events").document(eventId).collection("assets").get().result.map { doc ->
            doc.toObject(EventAsset::class.java).also { it.assetId = doc.id }
        }

    /** Stores a stream the owner made with the member in the given role, as the stream jobs leave it. */
    protected fun storeStream(id: String, owner: EventUser, member: EventUser, role: Enums.EventUserRole = Enums.EventUserRole.Member, setUp: Event.() -> Unit) {
        // The stream starts as a Group whose start and end times are 0 and whose members are the
        // owner and the member. setUp runs after these defaults, so it can override any of them,
        // as the dated streams do with type and times.
        val event = Event()
        event.title = id
        event.ownerId = owner.userId
        event.type = Enums.EventType.Group.value
        event.startDateTime = 0
        event.endDateTime = 0
        event.members = hashMapOf(owner.userId!! to true, member.userId!! to true)
        event.setUp()
        doc("events/$id").set(event.map)
        val settings = EventUserSettings()
        settings.role = role.value
        // Only the member gets a settings document carrying the role; none is written for the
        // owner.
        doc("events/$id/settings/${member.userId}").set(settings.map)
    }

    /**
     * The url points at a file that is never created. A null creator leaves creatorId unset.
     */
    protected fun storeAsset(eventId: String, id: String, state: Enums.EventAssetState, createdAt: Long, type: Enums.EventAssetType = Enums.EventAssetType.Image, creator: EventUser? = null) {
        val asset = EventAsset()
        asset.assetId = id
        asset.state = state.value
        asset.type = type.value
        asset.createdAt = createdAt
        asset.updatedAt = createdAt
        asset.url = "file:///nowhere/$id.jpg"
        asset.creatorId = creator?.userId
        doc("events/$eventId/assets/$id").set(asset.map)
    }

    /** A picture file as a library holds one. */
    protected fun photoFile(name: String): File {
        // Writes a 64×48 JPEG at quality 90 into the cache directory. Reusing a name overwrites
        // the earlier file.
        val file = File(app.cacheDir, "$name.jpg")
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * The device's media decoder (Robolectric's shadow) reads the file at this path as a 4-second
     * 320x240 video with a frame at its middle, as a recorded video has.
     */
    protected fun decodableVideo(path: String) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        // The frame sits at 2,000,000 µs, which is 2 s, the middle of the 4000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(path, 2_000_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
    }

    /** Taps a row of the list dialog showing now (the androidx one the screens build). */
    protected fun chooseFromDialog(position: Int) {
        // The cast throws if the latest dialog is not an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, position.toLong())
        idle()
    }
}
