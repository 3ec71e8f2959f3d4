/*
 * Drives MainActivity's stream list in Robolectric against the test database. stream() writes
 * event documents and per-member settings. Each test then builds the activity and reads the
 * RecyclerView back through rows() and defaultShown(). Both readers call frame() first, so queued
 * main-looper work runs and the list is drawn before its children are read. touch() sends
 * MotionEvents straight into the RecyclerView, which lets swipeAndTapButton() swipe a row and
 * press the button it uncovers. The tests cover live updates, sort and filter choices kept across
 * activity recreation, title search, and which streams may become the default.
 */
package com.cyvotor.eventphotos.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.layOutAgain
import com.cyvotor.eventphotos.activities.EventDetailViewActivity
import com.cyvotor.eventphotos.activities.MainActivity
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The home screen's list of streams (MainActivity with EventListFragment), on a screen tall enough for six rows. */
@Config(qualifiers = "h800dp")
class EventListFragmentTest : AppTest() {

    /** A stream as another device stores it: active, with its owner, members and their roles. */
    private fun stream(id: String, title: String, owner: String, createdAt: Long, members: Map<String, Int>, extra: Map<String, Any> = emptyMap()) {
        // The `+ extra` comes last, so extra keys replace the defaults. For example, endDateTime
        // 1000L replaces 0L. Each member's role becomes a plain true flag here; the role itself
        // goes to the settings subcollection below.
        db.collection("events").document(id).set(mapOf("title" to title, "ownerId" to owner, "state" to 0,
                "createdAt" to createdAt, "startDateTime" to 0L, "endDateTime" to 0L, "maxUploads" to 25,
                "members" to members.mapValues { true }) + extra)
        // Each member's role goes into its own document at events/<id>/settings/<userId>, apart
        // from the membership flag on the event.
        members.forEach { (user, role) -> db.collection("events").document(id).collection("settings").document(user).set(mapOf("role" to role)) }
    }

    /** Lets a frame pass and draws the list, as the screen does. */
    private fun frame(list: RecyclerView, millis: Long = 50) {
        // idleFor moves the paused main looper's clock forward by millis and runs everything due
        // in that span, including animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Drawing into an offscreen bitmap runs work that only happens during draw. createBitmap
        // throws if the list has zero width or height, so the list must already be laid out.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
    }

    /** The titles the list shows, top to bottom. */
    private fun rows(list: RecyclerView): List<String> {
        frame(list)
        // childCount counts only attached row views, so only rows currently on screen are
        // returned. The `!!` fails the test if a row has no title view.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.eventTitleTextView)!!.text.toString() }
    }

    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Swipes the row to the left, lets go, and taps the button it uncovered. */
    private fun swipeAndTapButton(list: RecyclerView, row: Int) {
        val view = list.getChildAt(row)
        // Vertical centre of the row in list coordinates. The swipe starts 10px inside the row's
        // right edge.
        val y = view.top + view.height / 2f
        val right = view.right - 10f
        touch(list, MotionEvent.ACTION_DOWN, right, y)
        // Moves 20, 120 and then 200px left of the start. A 10ms frame after each move lets the
        // swipe handling see motion spread over time, not one jump.
        for (x in listOf(right - 20, right - 120, right - 200)) {
            touch(list, MotionEvent.ACTION_MOVE, x, y)
            frame(list, 10)
        }
        // Lets go at the farthest point. The 500ms frame gives the row time to settle, and the
        // extra frame redraws it in its settled place.
        touch(list, MotionEvent.ACTION_UP, right - 200, y)
        frame(list, 500)
        frame(list)
        // The tap lands 30px inside the row's right edge, where the swiped row leaves its button
        // uncovered; idle() then runs whatever the click queued.
        touch(list, MotionEvent.ACTION_DOWN, right - 30, y)
        touch(list, MotionEvent.ACTION_UP, right - 30, y)
        idle()
    }

    /**
     * Titles of the visible rows whose default marker is VISIBLE, top to bottom.
     */
    private fun defaultShown(list: RecyclerView): List<String> {
        frame(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.defaultIndicatorImageView)!!.visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.eventTitleTextView)!!.text.toString() }
    }

    @Test
    fun listShowsTheUsersStreamsLiveAndATapOpensOne() {
        val ann = signUp("Ann").userId!!
        // Only party lists the signed-up user as a member; other does not, so other never appears.
        stream("party", "Party", "AA65D930bob", 2000, mapOf("AA65D930bob" to 3, ann to 2))
        stream("other", "Not mine", "AA65D930bob", 3000, mapOf("AA65D930bob" to 3))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The personal stream's title comes from resources. The default order puts it first, then
        // the rest by createdAt, newest first.
        val personal = app.getString(R.string.anonymous_user_event_title)
        assertEquals(listOf(personal, "Party"), rows(list))

        // Adds trip and flips the user's membership in party to false. The merge keeps party's
        // other fields. The list follows both changes without the activity being rebuilt.
        stream("trip", "Trip", "AA65D930bob", 5000, mapOf("AA65D930bob" to 3, ann to 2))
        db.collection("events").document("party").set(mapOf("members" to mapOf(ann to false)), SetOptions.merge())
        assertEquals(listOf(personal, "Trip"), rows(list))

        // Row 1 is now Trip. Its click starts EventDetailViewActivity with the Event under the
        // "EVENT" extra.
        list.getChildAt(1).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(EventDetailViewActivity::class.java.name, opened.component!!.className)
        assertEquals("trip", (opened.getSerializableExtra("EVENT") as Event).eventId)
    }

    @Test
    fun sortAndFilterAreRememberedAndSearchFiltersByTitle() {
        val ann = signUp("Ann").userId!!
        val photo = File(app.cacheDir, "party.jpg")
        // Party's primaryPhotoId points to asset p1. That asset's url names a cache file that
        // stays empty until it is written further down.
        stream("party", "Party", "AA65D930bob", 2000, mapOf("AA65D930bob" to 3, ann to 2), mapOf("primaryPhotoId" to "p1"))
        db.collection("events").document("party").collection("assets").document("p1").set(mapOf("url" to Uri.fromFile(photo).toString()))
        stream("apple", "apple harvest", ann, 3000, mapOf(ann to 3))
        stream("zoo", "Zoo", ann, 1000, mapOf(ann to 3))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Default order: personal stream, then createdAt 3000, 2000, 1000.
        assertEquals(listOf("My photos", "apple harvest", "Party", "Zoo"), rows(list))

        shadowOf(main).clickMenuItem(R.id.action_sort)
        pickFromPopup(R.id.action_sort_descending)
        // action_sort_descending gives the exact reverse of the default order, with the personal
        // stream last.
        assertEquals(listOf("Zoo", "Party", "apple harvest", "My photos"), rows(list))
        shadowOf(main).clickMenuItem(R.id.action_sort)
        pickFromPopup(R.id.action_sort_alphabetical)
        // Alphabetical order ignores case, so "apple harvest" comes before "My photos".
        assertEquals(listOf("apple harvest", "My photos", "Party", "Zoo"), rows(list))
        shadowOf(main).clickMenuItem(R.id.action_sort)
        pickFromPopup(R.id.action_created_by_me)
        // The created-by-me filter drops Party, which has another owner. The personal stream
        // stays.
        assertEquals(listOf("apple harvest", "My photos", "Zoo"), rows(list))
        shadowOf(main).clickMenuItem(R.id.action_sort)
        // The reopened popup marks both choices. They are stored as sortOptions 2 and
        // eventFilterOption 1.
        assertEquals(listOf(R.id.action_sort_alphabetical, R.id.action_created_by_me), popupMarks())
        assertEquals(2, SettingsHelper.getInt(main, "sortOptions", 0))
        assertEquals(1, SettingsHelper.getInt(main, "eventFilterOption", 0))

        val search = main.findViewById<SearchView>(R.id.searchView)!!
        // "PAR" finds Party regardless of case. Party comes back even though the created-by-me
        // filter had hidden it.
        search.setQuery("PAR", false)
        assertEquals(listOf("Party"), rows(list))

        // Party's photo, there now, is looked up as a frame draws its row, which the search then
        // moves on to Zoo before the lookup answers: once the image loader has had time, the row
        // still shows Zoo's placeholder.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // "-" matches no title, so the Party row is rebound once "PAR" returns and its photo
        // lookup starts.
        for (query in listOf("-", "PAR")) search.setQuery(query, false)
        // Lays the list out again so the rebound Party row is drawn and its photo requested.
        list.layOutAgain()
        // Switches the same row to Zoo before the photo lookup can answer.
        for (query in listOf("-", "Zoo")) search.setQuery(query, false)
        // Fifty rounds of a 20ms frame plus a 20ms real sleep give the image loader about a second
        // of wall time, and let its main-thread callback run.
        repeat(50) { frame(list, 20); Thread.sleep(20) }
        assertEquals(listOf("Zoo"), rows(list))
        // Drawables are compared by constantState, because separate drawables loaded from one
        // resource share it.
        val placeholder = main.getDrawable(R.drawable.temp_event_placeholder)!!.constantState
        assertEquals(placeholder, list.getChildAt(0).findViewById<ImageView>(R.id.eventImageView)!!.drawable.constantState)
        // Full teardown, so the next activity must restore sort and filter from SettingsHelper.
        controller.pause().stop().destroy()

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new activity comes back with alphabetical order and the created-by-me filter from
        // the stored settings.
        assertEquals(listOf("apple harvest", "My photos", "Zoo"), rows(again.findViewById(R.id.recyclerView)!!))
        shadowOf(again).clickMenuItem(R.id.action_sort)
        assertEquals(listOf(R.id.action_sort_alphabetical, R.id.action_created_by_me), popupMarks())
    }

    @Test
    fun swipingARowMakesItTheDefaultStream() {
        // Keeps the whole user: userId keys memberships, and rawId names the users document.
        val ann = signUp("Ann")
        stream("party", "Party", "AA65D930bob", 2000, mapOf("AA65D930bob" to 3, ann.userId!! to 2))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(listOf("My photos", "Party"), rows(list))
        // Before any swipe, the personal stream carries the default marker.
        assertEquals(listOf("My photos"), defaultShown(list))

        swipeAndTapButton(list, 1)
        // The choice is saved to users/<rawId> and also shows on AccountManager's currentUser.
        assertEquals("party", db.collection("users").document(ann.rawId).get().result.toObject(EventUser::class.java)!!.defaultEventId)
        assertEquals("party", AccountManager.instance.currentUser!!.defaultEventId)
        assertEquals(listOf("Party"), defaultShown(list))

        // Leaving the default stream elsewhere makes the personal stream the default again.
        db.collection("events").document("party").set(mapOf("members" to mapOf(ann.userId to false)), SetOptions.merge())
        // idle() lets the app react to the membership change. The default then falls back to the
        // user's rawId, which is the personal stream's id.
        idle()
        assertEquals(ann.rawId, db.collection("users").document(ann.rawId).get().result.toObject(EventUser::class.java)!!.defaultEventId)
        assertEquals(listOf("My photos"), defaultShown(list))
    }

    @Test
    fun streamsThatCannotBeTheDefaultAreRefusedWithTheirMessage() {
        val ann = signUp("Ann").userId!!
        val bob = "AA65D930bob"
        // The rows get A to D prefixes so that alphabetical order puts them at rows 0 to 3. Each
        // carries one condition: end times set, locked, member role 1, or member role 0.
        stream("ended", "A ended", bob, 4000, mapOf(bob to 3, ann to 2), mapOf("endDateTime" to 1000L, "postEndDateTime" to 2000L))
        stream("locked", "B locked", bob, 3000, mapOf(bob to 3, ann to 2), mapOf("locked" to true))
        stream("viewer", "C viewer", bob, 2000, mapOf(bob to 3, ann to 1))
        stream("guest", "D guest", bob, 1000, mapOf(bob to 3, ann to 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        shadowOf(main).clickMenuItem(R.id.action_sort)
        pickFromPopup(R.id.action_sort_alphabetical)
        assertEquals(listOf("A ended", "B locked", "C viewer", "D guest", "My photos"), rows(list))

        // Each swipe ends in a dialog, whose message is read before the next row is swiped.
        val messages = (0..3).map { swipeAndTapButton(list, it); dialogMessage() }
        assertEquals(listOf(R.string.event_expired, R.string.event_locked_out, R.string.viewer_default_album_limit,
                R.string.account_required).map { app.getString(it) }, messages)
        // After all four refusals, the personal stream is still the only default.
        assertEquals(listOf("My photos"), defaultShown(list))
    }
}
