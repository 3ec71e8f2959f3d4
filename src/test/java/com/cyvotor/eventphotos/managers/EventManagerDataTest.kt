/*
 * Tests EventManager's job creation, event listing and event listening. @Before signs in a new
 * user, stores a registered profile and initializes AccountManager, so currentUser is loaded
 * before any test runs. Tests write documents straight into Firestore and read them back through
 * EventManager. Each async call passes a CompletionListenerTwoResponse that saves its answer to a
 * local variable or fails the test. idle() then runs the main looper, so the callback has finished
 * before the local is read.
 */
package com.cyvotor.eventphotos.managers

import android.content.Context
import android.os.Looper
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * EventManager's reads and writes of events and jobs, through the Firestore and Auth stand-ins,
 * for a signed-in registered user whose app has started.
 */
@RunWith(RobolectricTestRunner::class)
class EventManagerDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val firestore = FirebaseFirestore.getInstance()
    private lateinit var uid: String
    private lateinit var me: String

    @Before
    fun signIn() {
        // Clears local data so documents from an earlier test don't show up in this one.
        firestore.clearPersistence()
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // A random UUID in the email makes each test's account new. `.result` reads the task
        // directly and throws if the task has not already completed.
        uid = auth.createUserWithEmailAndPassword("ann-${UUID.randomUUID()}@example.com", "secret1").result.user.uid
        // The profile registration stores under users/<uid>.
        val profile = EventUser()
        profile.username = "Ann"
        profile.type = Enums.EventUserType.Registered.value
        // Written before AccountManager.initialize, so the profile is there when start-up reads
        // it.
        firestore.collection("users").document(uid).set(profile.map)
        // Start-up loads the signed-in user's profile.
        AccountManager.instance.initialize(context)
        idle()
        // Memberships and ownerIds below are keyed by this id. archive.creatorId is compared with
        // uid instead.
        me = AccountManager.instance.currentUser!!.userId!!
    }

    @Test
    fun eachCreatedJobIsReadBackById() {
        val photo = asset("p1", Enums.EventAssetType.Image)
        val video = asset("v1", Enums.EventAssetType.Video)
        // The archive job has two assets and no target. The print job has one asset and a target
        // user.
        val archive = createJob(event("ev-1"), Enums.JobType.Archive, listOf(photo, video), null)
        val print = createJob(event("ev-2"), Enums.JobType.Print, listOf(photo), "AA65D930friend")

        assertEquals("ev-1", archive.eventId)
        assertEquals(Enums.JobType.Archive.ordinal, archive.type)
        assertEquals(Enums.JobState.Requested.value, archive.state)
        assertEquals(uid, archive.creatorId)
        // assets maps each asset id to its type ordinal.
        assertEquals(mapOf("p1" to Enums.EventAssetType.Image.ordinal, "v1" to Enums.EventAssetType.Video.ordinal), archive.assets)
        assertEquals(null, archive.targetUserId)
        assertEquals("ev-2", print.eventId)
        assertEquals(Enums.JobType.Print.ordinal, print.type)
        assertEquals(mapOf("p1" to Enums.EventAssetType.Image.ordinal), print.assets)
        assertEquals("AA65D930friend", print.targetUserId)
        // The two jobs get different ids, and the archive job's document exists in the jobs
        // collection.
        assertTrue(print.jobId != archive.jobId)
        assertTrue(firestore.collection("jobs").document(archive.jobId).get().result.exists())
    }

    @Test
    fun ownedModeListsOnlyTheUsersOwnActiveEvents() {
        val other = "AA65D930someoneElse"
        storeEvent("mine", me, Enums.EventState.Active, mapOf(me to true))
        storeEvent("joined", other, Enums.EventState.Active, mapOf(other to true, me to true))
        storeEvent("archived", me, Enums.EventState.Archived, mapOf(me to true))
        storeEvent("removed", other, Enums.EventState.Active, mapOf(other to true, me to false))
        storeEvent("foreign", other, Enums.EventState.Active, mapOf(other to true))

        // Owned mode keeps only "mine". "archived" is owned too but not active. Without it,
        // removed (membership false) and foreign (no membership) are left out. The result is
        // sorted because order isn't asserted.
        assertEquals(listOf("mine"), userEventIds(true))
        assertEquals(listOf("joined", "mine"), userEventIds(false).sorted())
    }

    @Test
    fun eventListenerSeesAChangeAndNothingAfterRemove() {
        storeEvent("party", me, Enums.EventState.Active, mapOf(me to true))
        var event: Event? = null
        EventManager.instance.getEventById("party", object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(success: Boolean, found: Event?) {
                event = found
            }

            override fun onFailure(message: String?) {
                fail(message)
            }
        })
        idle()
        val party = event!!
        val titles = mutableListOf<String?>()
        val registration = EventManager.instance.configureListenerForEvent(party, EventListener<DocumentSnapshot> { snapshot, _ ->
            titles.add(snapshot?.toObject(Event::class.java)?.title)
        })!!
        idle()
        party.title = "Party at noon"
        EventManager.instance.updateEvent(party, null)
        idle()
        // The first entry comes from the listener attaching and the second from the update.
        assertEquals(listOf("party", "Party at noon"), titles)

        // After remove, the next update is still stored, as read back below, but the listener adds
        // no title.
        registration.remove()
        party.title = "Cancelled"
        EventManager.instance.updateEvent(party, null)
        idle()
        assertEquals(listOf("party", "Party at noon"), titles)
        val stored = firestore.collection("events").document("party").get().result.toObject(Event::class.java)!!
        assertEquals("Cancelled", stored.title)
        assertEquals(me, stored.ownerId)
    }

    private fun createJob(event: Event, type: Enums.JobType, assets: List<EventAsset>, target: String?): EventJob {
        var job: EventJob? = null
        EventManager.instance.createJobforEvent(event, type, assets, target, object : CompletionListenerTwoResponse<Any?, Any?> {
            override fun onResponse(jobId: Any?, found: Any?) {
                job = found as EventJob
                // The callback's first argument must equal the created job's jobId.
                assertEquals(jobId, job!!.jobId)
            }

            override fun onFailure(message: String?) {
                fail(message)
            }
        })
        idle()
        return job!!
    }

    private fun userEventIds(onlyIncludeOwned: Boolean): List<String> {
        var ids: List<String>? = null
        EventManager.instance.getUserEvents(context, onlyIncludeOwned, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
            override fun onResponse(success: Boolean, events: List<Event>?) {
                // `!!` fails the test if a success comes back with no list.
                ids = events!!.map { it.eventId }
            }

            override fun onFailure(message: String?) {
                fail(message)
            }
        })
        idle()
        return ids!!
    }

    /** Stores an event document as EventManager.writeEvent does, from Event.getMap(). */
    private fun storeEvent(id: String, ownerId: String, state: Enums.EventState, members: Map<String, Boolean>) {
        val event = event(id)
        event.title = id
        event.ownerId = ownerId
        event.state = state.value
        event.members = HashMap(members)
        event.startDateTime = 0
        event.endDateTime = 0
        // Written straight to Firestore, not through EventManager.
        firestore.collection("events").document(id).set(event.map)
    }

    private fun event(id: String): Event {
        val event = Event()
        event.eventId = id
        return event
    }

    private fun asset(id: String, type: Enums.EventAssetType): EventAsset {
        val asset = EventAsset()
        asset.assetId = id
        asset.type = type.ordinal
        return asset
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }
}
