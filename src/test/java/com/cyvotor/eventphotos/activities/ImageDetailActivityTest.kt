/*
 * Drives ImageDetailActivity under Robolectric against Firestore documents each test writes
 * itself. startStream signs Olivia up and loads her stream, join signs Max up with a role, photo
 * writes an asset document, and open starts a screen paged to that asset. Every test must call
 * startStream first, since store paths, photo and open all read the lateinit stream. Taps and text
 * reads go through the page the pager has resumed and then idle the main looper, so callbacks and
 * store answers land before the asserts. Results are checked on screen and by reading the asset,
 * like and comment documents back.
 */
package com.cyvotor.eventphotos.activities

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.Enums.EventAssetState
import com.cyvotor.eventphotos.Enums.EventUserRole
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.fragments.ImagePageFragment
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserComment
import com.cyvotor.eventphotos.models.EventUserLike
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The jobs on a photo or video that ImageDetailActivity shows a page at a time (ImagePageFragment),
 * each by the role the code checks, on the stand-ins' data. Olivia owns the stream and is its admin;
 * Max joins it with a role where a test needs him.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDetailActivityTest : AppTest() {
    /**
     * Reads below call get().result at once; a Task throws on result unless it has completed, so
     * they rely on the store having answered by the time get returns.
     */
    private val store = FirebaseFirestore.getInstance()
    /**
     * Set by startStream; olivia is the default poster in photo and the admin signed back in by
     * the moderation and filter tests.
     */
    private lateinit var olivia: EventUser
    /**
     * Olivia's own stream as getEventById returns it; every document path below is built from its
     * eventId.
     */
    private lateinit var stream: Event

    /**
     * Pages sort newest first, so days 3, 2 and 1 put new, middle and old at 0, 1 and 2. Opening
     * middle starts at 1, and setting item 2 shows old, posted by Max on day 1. The info lines
     * belong to the activity, while the button row belongs to the page and is looked up after the
     * swipe.
     */
    @Test
    fun browsingSwipesInTheGalleryOrderShowsWhoPostedWhenAndATapTogglesTheButtons() {
        startStream()
        val max = join(EventUserRole.Member)
        photo("old", day = 1, by = max)
        val middle = photo("middle", day = 2)
        photo("new", day = 3, by = max)
        val screen = open(middle)
        val pager = screen.requireViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertInfo(screen, "Posted by Olivia Example", 2)

        pager.currentItem = 2
        idle()
        assertEquals("old", page(screen).asset!!.assetId)
        assertInfo(screen, "Posted by Max Example", 1)

        val buttons = page(screen).requireView().requireViewById<View>(R.id.likeCommentShareContainer)
        // A tap on the photo hides the page's like, comment and share row together with the action
        // bar, and a second tap brings both back.
        screen.tap(R.id.photoView)
        assertEquals(View.GONE, buttons.visibility)
        assertFalse(screen.supportActionBar!!.isShowing)
        screen.tap(R.id.photoView)
        assertEquals(View.VISIBLE, buttons.visibility)
        assertTrue(screen.supportActionBar!!.isShowing)
    }

    /**
     * A Video asset's page shows the play button; its tap starts VideoPlayerActivity, whose intent
     * is taken from the shadow and built into a live activity so its player can be inspected.
     */
    @Test
    fun thePlayButtonOfAVideoPlaysItsUrlAndCloseReturns() {
        startStream()
        join(EventUserRole.Member)
        // With no url given, photo makes a video's url a file URI named clip.mp4 under filesDir,
        // and that URI is what the player's current item must carry.
        val video = photo("clip", type = Enums.EventAssetType.Video)
        val screen = open(video)
        assertEquals(View.VISIBLE, page(screen).requireView().requireViewById<View>(R.id.playImageView).visibility)
        screen.tap(R.id.playImageView)

        val intent = shadowOf(screen).nextStartedActivity
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        // Added to screens, the list of controllers this test built, next to the detail screens.
        screens.add(player)
        idle()
        val playing = player.get().requireViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(Uri.parse(video.url), playing.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(playing.playWhenReady)
        // Close finishes only the player; the detail screen under it stays open.
        player.get().requireViewById<View>(R.id.closeImageButton).performClick()
        assertTrue(player.get().isFinishing)
        assertFalse(screen.isFinishing)
    }

    /**
     * The like is one document per user at likes/{userId} under the asset, so the second tap
     * rewrites its state to Unliked instead of removing it. The count and label follow: 1 and
     * Liked, then 0 and Like.
     */
    @Test
    fun aMemberLikesAPhotoAndUnlikesIt() {
        startStream()
        val max = join(EventUserRole.Member)
        val screen = open(photo("p"))
        val like = doc("events/${stream.eventId}/assets/p/likes/${max.userId}")

        screen.tap(R.id.likeButton)
        assertEquals(Enums.EventUserLikeState.Liked.value, like.get().result.toObject(EventUserLike::class.java)!!.state)
        assertEquals("1", screen.text(R.id.likeCountTextView))
        assertEquals("Liked", screen.text(R.id.likeTextView))

        screen.tap(R.id.likeButton)
        assertEquals(Enums.EventUserLikeState.Unliked.value, like.get().result.toObject(EventUserLike::class.java)!!.state)
        assertEquals("0", screen.text(R.id.likeCountTextView))
        assertEquals("Like", screen.text(R.id.likeTextView))
    }

    /**
     * openController keeps the controller so the screen can be paused and resumed once the comment
     * is saved; the comment list is checked after that pause and resume.
     */
    @Test
    fun aMemberCommentsOnAPhotoAndTheCommentIsListedUnderIt() {
        startStream()
        val max = join(EventUserRole.Member)
        val controller = openController(photo("p"))
        val screen = controller.get()
        screen.tap(R.id.commentButton)
        // The comment button starts CreateCommentActivity, built here from that intent so its save
        // button can be pressed.
        val editor = Robolectric.buildActivity(CreateCommentActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        screens.add(editor)
        val save = editor.get().requireViewById<View>(R.id.saveButton)

        // Saving an empty comment only shows a toast and leaves the editor open.
        save.performClick()
        assertEquals("Please write a comment first.", ShadowToast.getTextOfLatestToast())
        assertFalse(editor.get().isFinishing)

        editor.get().requireViewById<EditText>(R.id.commentEditText).setText("Lovely light")
        save.performClick()
        idle()
        assertTrue(editor.get().isFinishing)
        // single() fails unless exactly one comment document exists, which also shows the refused
        // empty save wrote nothing.
        val saved = store.collection("events/${stream.eventId}/assets/p/comments").get().result.documents.single().toObject(EventUserComment::class.java)!!
        assertEquals("Lovely light", saved.comment)
        assertEquals(max.userId, saved.createdBy)

        // Pausing and resuming the detail screen makes its page show the new comment; idle lets
        // the comment query answer before the row is read.
        controller.pause().resume()
        idle()
        val page = page(screen).requireView()
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.commentContainer).visibility)
        val row = page.requireViewById<RecyclerView>(R.id.commentRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Lovely light", row.requireViewById<TextView>(R.id.commentTextView).text.toString())
        // The sender column shows the first name only, where the info line reads Posted by Max
        // Example.
        assertEquals("Max", row.requireViewById<TextView>(R.id.senderTextView).text.toString())
        assertEquals(DateTimeHelper.getCommentTime(saved.createdAt), row.requireViewById<TextView>(R.id.dateTextView).text.toString())
    }

    /**
     * Max, a member, flags Olivia's photo; after the confirm dialog's positive button the stored
     * state is Flagged and the detail screen closes.
     */
    @Test
    fun aMemberFlagsSomeoneElsesPhoto() {
        startStream()
        join(EventUserRole.Member)
        val screen = open(photo("p"))
        screen.more()
        screen.tap(R.id.flagButton)
        confirm()
        assertEquals(EventAssetState.Flagged.value, state("p"))
        assertTrue(screen.isFinishing)
    }

    /**
     * No join here, so Olivia stays signed in and owns both photos. A deleted asset stays in the
     * store with state Deleted and drops out of her gallery query, leaving keep.
     */
    @Test
    fun theOwnerDeletesTheirPhotoAndItLeavesTheGallery() {
        startStream()
        photo("keep")
        val screen = open(photo("gone"))
        screen.more()
        screen.tap(R.id.deleteButton)
        confirm()
        assertEquals(EventAssetState.Deleted.value, state("gone"))
        assertTrue(screen.isFinishing)
        assertEquals(listOf("keep"), visibleTo(olivia))
    }

    /**
     * Max posts one photo awaiting approval and one flagged, and as a member his query returns
     * neither. Signed back in, admin Olivia sees the moderation row in place of the like, comment
     * and share row. Approve or deny, once confirmed, sets the moderated state and closes the
     * screen. Afterwards the approved photo reaches Max's query and the denied one does not.
     */
    @Test
    fun anAdminApprovesAndDeniesPhotosAwaitingModeration() {
        startStream()
        val max = join(EventUserRole.Member)
        photo("yes", by = max, state = EventAssetState.NeedApproval)
        photo("no", by = max, state = EventAssetState.Flagged)
        assertEquals(emptyList<String>(), visibleTo(max))
        signIn(olivia)

        var screen = open(asset("yes"))
        assertEquals(View.VISIBLE, page(screen).requireView().requireViewById<View>(R.id.moderationContainerView).visibility)
        assertEquals(View.GONE, page(screen).requireView().requireViewById<View>(R.id.likeCommentShareContainer).visibility)
        screen.tap(R.id.approveButton)
        confirm()
        assertEquals(EventAssetState.ModeratedApproved.value, state("yes"))
        assertTrue(screen.isFinishing)

        screen = open(asset("no"))
        screen.tap(R.id.denyButton)
        confirm()
        assertEquals(EventAssetState.ModeratedDenied.value, state("no"))
        signIn(max)
        assertEquals(listOf("yes"), visibleTo(max))
    }

    /**
     * Pages are p on day 2, then v on day 1, so p opens at 0 and v is item 1.
     */
    @Test
    fun aMemberSavesAPhotoToTheAlbumAndDownloadsAVideo() {
        startStream()
        join(EventUserRole.Member)
        photo("p", day = 2)
        // The download manager takes http(s) addresses, as Cloud Storage gives; nothing fetches it here.
        val video = photo("v", day = 1, type = Enums.EventAssetType.Video, url = "https://storage.example.com/v.mp4")
        val screen = open(asset("p"))
        // shareBitmap is filled once the page has loaded its picture, and saving or sharing the
        // photo is tried only after that.
        waitFor("the photo") { page(screen).shareBitmap != null }
        screen.more()
        screen.tap(R.id.downloadButton)
        assertEquals("Photo saved to your library.", ShadowToast.getTextOfLatestToast())
        // A photo is written as a .jpg into the kith folder under the public Pictures directory,
        // and that one path goes to the media scanner; a length above zero shows bytes were
        // written.
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "kith")
        val saved = album.listFiles()!!.single { it.name.endsWith(".jpg") }
        assertTrue(saved.length() > 0)
        assertEquals(setOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths())

        screen.requireViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        screen.more()
        screen.tap(R.id.downloadButton)
        assertEquals("Video saved to your library.", ShadowToast.getTextOfLatestToast())
        // A video is not copied by the app but queued with DownloadManager; the newest request
        // holds the video's url and a destination ending in .mp4 inside the same album.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse(video.url), request.uri)
        // The video goes into the album, as a file of its own.
        val destination = File(request.destination.path!!)
        assertEquals(album, destination.parentFile)
        assertTrue(destination.name.endsWith(".mp4"))
    }

    /**
     * A photo goes out as a chooser wrapping ACTION_SEND of type image/jpg, with a content URI
     * from the app's FileProvider authority and the read-grant flag. Decoding that URI through the
     * content resolver shows the shared file holds a picture. A video is shared as text, and its
     * link arrives later, so the test waits for the chooser before checking for a tinyurl.com
     * address.
     */
    @Test
    fun aMemberSharesAPhotoThroughTheFileProviderAndAVideoAsItsShortLink() {
        startStream()
        join(EventUserRole.Member)
        photo("p", day = 2)
        val video = photo("v", day = 1, type = Enums.EventAssetType.Video)
        val screen = open(asset("p"))
        waitFor("the photo") { page(screen).shareBitmap != null }
        screen.tap(R.id.shareButton)
        var share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/jpg", share.type)
        // A bitwise check: the grant flag must be among the intent's flags, whatever others are
        // set.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyvotor.eventphotos.fileprovider", uri.authority)
        assertTrue(BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri)).width > 0)

        screen.requireViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        screen.tap(R.id.shareButton)
        waitFor("the video's link") { shadowOf(screen).peekNextStartedActivity() != null }
        share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://tinyurl.com/"))
    }

    /**
     * Olivia is the poster here. Each tap flips isAllowShare in the stored asset, and the button
     * switches between lock_icon and unlocked_sharing_btn.
     */
    @Test
    fun theOwnerLocksSharingOfTheirPhotoAndUnlocksIt() {
        startStream()
        val screen = open(photo("p"))
        val lock = page(screen).requireView().requireViewById<ImageButton>(R.id.lockButton)
        screen.more()
        screen.tap(R.id.lockButton)
        assertFalse(asset("p").isAllowShare)
        assertTrue(shows(lock, R.drawable.lock_icon))
        screen.tap(R.id.lockButton)
        assertTrue(asset("p").isAllowShare)
        assertTrue(shows(lock, R.drawable.unlocked_sharing_btn))
    }

    /**
     * Every refusal is a dialog that message checks and then dismisses. The last line shows no
     * refused action moved either photo out of Approved.
     */
    @Test
    fun eachActionIsRefusedToTheRolesTheCodeExcludes() {
        startStream()
        photo("mine")
        photo("locked", share = false)
        // The owner may not flag her own photo, but may share it even when its sharing is locked.
        var screen = open(asset("mine"))
        screen.more()
        screen.tap(R.id.flagButton)
        assertEquals("You cannot flag your own photo.", message())
        close(screen)
        screen = open(asset("locked"))
        waitFor("the photo") { page(screen).shareBitmap != null }
        screen.tap(R.id.shareButton)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
        close(screen)

        // From here Max is signed in as a member. On Olivia's locked photo, share and save are
        // refused because sharing is locked, and delete and lock because he did not post it.
        val max = join(EventUserRole.Member)
        screen = open(asset("locked"))
        screen.more()
        // The more row stays shown after a refusal, so one more() serves every tap on this screen.
        for (button in listOf(R.id.shareButton, R.id.downloadButton)) {
            screen.tap(button)
            assertEquals("The person who posted this does not allow sharing it.", message())
        }
        for (button in listOf(R.id.deleteButton, R.id.lockButton)) {
            screen.tap(button)
            assertEquals("Only the person who posted this can do this.", message())
        }
        close(screen)
        // Max's role is set in turn to Viewer and then Anonymous, and each role gets a screen
        // opened after setRole. On it, each of the four actions must bring that role's message.
        for ((role, refusal) in listOf(EventUserRole.Viewer to "Viewers can only look at photos in this stream.",
                EventUserRole.Anonymous to "You need an account to do this. Create a free account to continue.")) {
            setRole(max, role)
            screen = open(asset("mine"))
            screen.more()
            for (button in listOf(R.id.flagButton, R.id.deleteButton, R.id.downloadButton, R.id.shareButton)) {
                screen.tap(button)
                assertEquals(refusal, message())
            }
            close(screen)
        }
        assertEquals(listOf(true, true), listOf("mine", "locked").map { state(it) == EventAssetState.Approved.value })
    }

    /**
     * Four photos, one per day and state. Max as a member gets only the two approved ones,
     * moderated from day 2 before auto from day 1; admin Olivia gets all four, newest first. Under
     * the gallery's Approved filter with oldest first, the pager holds auto then moderated and
     * opens at the asset it was given.
     */
    @Test
    fun thePagerListsWhatTheRoleMaySeeInTheGallerysSortAndFilter() {
        startStream()
        val max = join(EventUserRole.Member)
        photo("auto", day = 1)
        photo("moderated", day = 2, state = EventAssetState.ModeratedApproved)
        photo("waiting", day = 3, by = max, state = EventAssetState.NeedApproval)
        photo("denied", day = 4, state = EventAssetState.ModeratedDenied)
        assertEquals(listOf("moderated", "auto"), pages(open(asset("auto"))))

        signIn(olivia)
        assertEquals(listOf("denied", "waiting", "moderated", "auto"), pages(open(asset("auto"))))
        // The gallery's "Approved" filter keeps the photos approved on upload and by a moderator,
        // oldest first when so sorted.
        SettingsHelper.setInt(app, "FILTER_OPTION", Enums.FilterOption.Approved.value)
        SettingsHelper.setBoolean(app, "IS_NEWTOOLD", false)
        val screen = open(asset("moderated"))
        assertEquals("moderated", page(screen).asset!!.assetId)
        assertEquals(listOf("auto", "moderated"), pages(screen))
        // Put back here and again after every test, so the next test starts from All, newest
        // first.
        SettingsHelper.setInt(app, "FILTER_OPTION", Enums.FilterOption.All.value)
        SettingsHelper.setBoolean(app, "IS_NEWTOOLD", true)
    }

    /**
     * With the slideshow flag true and no asset, the show starts at page 0 and turns after 3
     * seconds. The replayed case traces the timer: play at 0 s, the tap stops it at 1 s, play
     * again at 1 s, so pages turn at 4 s and 7 s, giving 1 then 2. A timer left running from 0 s
     * would already have turned twice by 4 s. After close, three more seconds turn nothing.
     */
    @Test
    fun theSlideshowTurnsAPageEveryThreeSecondsUntilItsScreenCloses() {
        startStream()
        for (day in 1..4) photo("p$day", day = day)
        // Opened by the slideshow builder, the show starts by itself.
        val show = launch(ImageDetailActivity::class.java, ImageDetailActivity.getIntent(app, stream, null, true))
        val shown = show.requireViewById<ViewPager>(R.id.viewPager)
        assertEquals(0, shown.currentItem)
        seconds(3)
        assertEquals(1, shown.currentItem)
        close(show)

        // Played from a photo's menu, stopped by a tap and played again, it goes on a page at a time.
        val screen = launch(ImageDetailActivity::class.java, ImageDetailActivity.getIntent(app, stream, null, asset("p4"), false))
        // p4, from day 4, is the newest photo and so page 0.
        val pager = screen.requireViewById<ViewPager>(R.id.viewPager)
        shadowOf(screen).clickMenuItem(R.id.action_slideshow_play)
        seconds(1)
        screen.tap(R.id.photoView)
        shadowOf(screen).clickMenuItem(R.id.action_slideshow_play)
        seconds(3)
        assertEquals(1, pager.currentItem)
        seconds(3)
        assertEquals(2, pager.currentItem)
        // Closed, the screen turns no more pages.
        close(screen)
        seconds(3)
        assertEquals(2, pager.currentItem)
    }

    /**
     * Moves the main looper's clock ahead and runs every delayed task falling due in that time,
     * which is what turns the slideshow's pages.
     */
    private fun seconds(count: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count))

    /**
     * Runs after every test, including a failed one, and puts the gallery filter back to All and
     * the sort back to newest first.
     */
    @org.junit.After
    fun closeScreens() {
        SettingsHelper.setInt(app, "FILTER_OPTION", Enums.FilterOption.All.value)
        SettingsHelper.setBoolean(app, "IS_NEWTOOLD", true)
    }

    /** Olivia signs up; her personal stream is the one the photos are posted to. */
    private fun startStream() {
        // The app has been let write to storage, where saved and shared photos go.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps the folders it found for good, but each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The storage grant and the FileProvider reset come first so any test's saving and sharing
        // find them. Olivia's personal stream has her rawId as its id, and idle lets getEventById
        // answer. A null answer throws at found!!, and a failure leaves stream unset, so its first
        // later use throws.
        olivia = signUp("Olivia")
        EventManager.instance.getEventById(olivia.rawId, object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(ok: Boolean, found: Event?) { stream = found!! }
            override fun onFailure(errorMessage: String) {}
        })
        idle()
    }

    /** Max signs up and joins Olivia's stream with the role; he is then the one signed in. */
    private fun join(role: EventUserRole): EventUser = signUp("Max").also { setRole(it, role) }

    /**
     * Writes a settings object holding only the role and waits for the completion callback, so the
     * caller can act on the new role at once.
     */
    private fun setRole(user: EventUser, role: EventUserRole) {
        val settings = EventUserSettings()
        settings.role = role.value
        var done = false
        EventManager.instance.updateEventSettings(stream, user, settings, CompletionListener { done = true })
        waitFor("the role") { done }
    }

    /**
     * Writes a 40x30 red PNG into filesDir as the thumbnail and stores the asset under the given
     * id. createdAt is day times 86,400,000 ms, so day 3 gives 259,200,000, three days after the
     * epoch, and this value orders the pages. Without a url, an image uses its thumbnail and a
     * video gets a file URI named id.mp4. The asset is read back so its assetId is set.
     */
    private fun photo(id: String, day: Int = 1, by: EventUser = olivia, state: EventAssetState = EventAssetState.Approved,
                      type: Enums.EventAssetType = Enums.EventAssetType.Image, share: Boolean = true, url: String? = null): EventAsset {
        val picture = File(app.filesDir, "$id.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val asset = EventAsset()
        asset.type = type.value
        asset.thumbnailUrl = Uri.fromFile(picture).toString()
        asset.url = url ?: if (type == Enums.EventAssetType.Video) Uri.fromFile(File(app.filesDir, "$id.mp4")).toString() else asset.thumbnailUrl
        asset.creatorId = by.userId
        asset.createdAt = day * 86_400_000L
        asset.updatedAt = asset.createdAt
        asset.state = state.value
        asset.isAllowShare = share
        store.collection("events/${stream.eventId}/assets").document(id).set(asset.map)
        return asset(id)
    }

    private fun asset(id: String): EventAsset {
        // toObject fills the stored fields only; the id belongs to the document, so it is copied
        // into assetId.
        val doc = doc("events/${stream.eventId}/assets/$id").get().result
        return doc.toObject(EventAsset::class.java)!!.also { it.assetId = doc.id }
    }

    private fun state(id: String) = asset(id).state

    /** The photos the gallery's query gives the signed-in user, as the pager and gallery build it. */
    private fun visibleTo(user: EventUser): List<String> {
        // Reads the given user's settings document, sets settingsId from the user and runs
        // getQueryForEventPhotos. The ids are sorted by name, so the assert does not depend on the
        // query's order.
        val settings = doc("events/${stream.eventId}/settings/${user.userId}").get().result.toObject(EventUserSettings::class.java)!!
        settings.settingsId = user.userId
        return EventManager.instance.getQueryForEventPhotos(stream, settings, null, false)!!.get().result.documents.map { it.id }.sorted()
    }

    /**
     * setup() takes the screen through create, start and resume, and idle lets the asset list load
     * before the caller looks at pages. The controller goes into screens so close can find it.
     */
    private fun openController(asset: EventAsset): ActivityController<ImageDetailActivity> {
        val controller = Robolectric.buildActivity(ImageDetailActivity::class.java,
                ImageDetailActivity.getIntent(app, stream, null, asset, true)).setup()
        screens.add(controller)
        idle()
        return controller
    }

    private fun open(asset: EventAsset) = openController(asset).get()

    private fun close(screen: ImageDetailActivity) {
        // single() finds the controller openController made for this screen and fails for a screen
        // started any other way. Pause, stop and destroy run in lifecycle order.
        screens.single { it.get() === screen }.pause().stop().destroy()
        idle()
    }

    /**
     * Sets each pager index in turn and reads the resumed page's asset id, leaving the pager on
     * the last page; four photos give indexes 0 to 3.
     */
    private fun pages(screen: ImageDetailActivity): List<String> {
        idle()
        val pager = screen.requireViewById<ViewPager>(R.id.viewPager)
        return (0 until pager.adapter!!.count).map { pager.currentItem = it; idle(); page(screen).asset!!.assetId }
    }

    /** The page in view: the pager resumes only its current page. */
    private fun page(screen: ImageDetailActivity) =
            screen.supportFragmentManager.fragments.filterIsInstance<ImagePageFragment>().single { it.isResumed }

    private fun ImageDetailActivity.tap(id: Int) {
        // Each page has its own buttons, so the view is found inside the current page, not the
        // activity. idle lets the dialogs and writes the click starts finish.
        page(this).requireView().requireViewById<View>(id).performClick()
        idle()
    }

    private fun ImageDetailActivity.text(id: Int) = page(this).requireView().requireViewById<TextView>(id).text.toString()

    /** The "more" menu item shows the row with flag, delete, save and lock. */
    private fun ImageDetailActivity.more() {
        // Clicks the action_more item through the shadow and idles so the row is shown before the
        // next tap.
        shadowOf(this).clickMenuItem(R.id.action_more)
        idle()
    }

    /**
     * The posted-by and date lines belong to the activity. day becomes milliseconds the same way
     * photo computes it, so day 2 is 172,800,000 ms before stringFromEventDate formats it.
     */
    private fun assertInfo(screen: ImageDetailActivity, postedBy: String, day: Int) {
        idle()
        assertEquals(postedBy, screen.requireViewById<TextView>(R.id.imageInfoTextView).text.toString())
        assertEquals(DateTimeHelper.stringFromEventDate(day * 86_400_000L), screen.requireViewById<TextView>(R.id.imageCreatedTextView).text.toString())
    }

    private fun confirm() {
        // Presses the positive button of the latest framework AlertDialog, the confirm step of
        // flag, delete, approve and deny.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The message of the dialog shown last, which is then closed. */
    private fun message(): String {
        // If a refused tap showed no dialog, the latest would still be the one dismissed before,
        // no longer showing, and the isShowing check would fail.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog.requireViewById<TextView>(android.R.id.message).text.toString().also { dialog.dismiss() }
    }

    /**
     * The button's drawable and a freshly loaded resource are separate objects, so they are
     * compared pixel by pixel through Bitmap.sameAs.
     */
    private fun shows(button: ImageButton, drawable: Int) =
            (button.drawable as BitmapDrawable).bitmap.sameAs((ContextCompat.getDrawable(app, drawable) as BitmapDrawable).bitmap)
}
