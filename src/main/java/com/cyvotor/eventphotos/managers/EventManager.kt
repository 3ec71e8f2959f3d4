/*
 * Keeps the app's event data in Firestore and Firebase Storage in step with the signed-in account:
 * events, their assets, likes, comments, per-user settings, invites, jobs and templates. Most
 * methods check their arguments, build a document path under "events/{eventId}" or "jobs" or
 * "users", write or read it, and hand the result to a listener object or lambda that reports back
 * through the caller's CompletionListener. Shared in-memory state is the cached myEvents list, the
 * templates list, the reachability flag and a pending-upload list that is saved as JSON so uploads
 * can be retried. initialize must run first: it loads that saved list and starts the connectivity
 * stream whose true values resume pending uploads one after another.
 */
package com.cyvotor.eventphotos.managers

import android.app.Activity
import android.content.Context
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.DynamicLinkHelper
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventTemplate
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserComment
import com.cyvotor.eventphotos.models.EventUserContact
import com.cyvotor.eventphotos.models.EventUserLike
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.cyvotor.eventphotos.models.EventUserSettings
import com.cyvotor.eventphotos.models.PendingAsset
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.Random
import java.util.UUID

/**
 * Process-wide singleton: the constructor is private and the only instance is the one held by the
 * companion object, so every caller shares the same caches, reachability flag and pending-upload
 * list.
 */
class EventManager private constructor() {

    /**
     * Written only by the connectivity subscription in initialize, so it stays false until that
     * stream emits. createEvent refuses to run while it is false, and the upload methods use it to
     * decide whether to report a pending asset at once.
     */
    var isReachable = false
    /**
     * Cache of the user's events. getUserEvents(context, listener) clears and refills it, while
     * writeEvent and refreshEvent add to it, so it holds whatever those calls last left and can be
     * stale between them.
     */
    val myEvents = arrayListOf<Event>()
    /**
     * Uploads that have been started but not yet cleared, saved under the "PENDINGLIST" setting.
     * It is null until loadPendingUploadList finds saved data or archiveUpload creates it, and
     * only this class can replace the reference.
     */
    var pendingUploadList: MutableList<PendingAsset>? = null
        private set

    /**
     * Filled by refreshTemplates and read by getRandomTemplate and getTemplateForID. Both readers
     * return null while it is empty, so they need refreshTemplates to have finished at least once.
     */
    val templates = mutableListOf<EventTemplate>()
    internal val defaultStore = FirebaseFirestore.getInstance()
    internal val storage = FirebaseStorage.getInstance()

    init {
        // Caps how long Storage keeps retrying a failing upload: 30000 ms is 30 seconds. After
        // that the upload's failure listener runs and, for photos, the entry is removed from the
        // pending list.
        storage.maxUploadRetryTimeMillis = 30000
    }

    /**
     * Returns the live myEvents list itself, not a copy, so later refreshes show up in what the
     * caller already holds.
     */
    fun getMyEventsList(): List<Event> {
        return myEvents
    }

    /**
     * Picks a uniform random template. With three templates, nextInt(3) gives an index of 0, 1 or
     * 2, and an empty list gives null instead of an exception.
     */
    fun getRandomTemplate(): EventTemplate? {
        if (templates.size == 0) {
            return null
        }
        val index = Random().nextInt(templates.size)
        return templates[index]
    }

    /**
     * Loads the saved pending list before subscribing, so the first true emission has entries to
     * resume. Each call adds another subscription, and nothing here disposes it, so call this once
     * per process.
     */
    fun initialize(context: Context?) {
        this.loadPendingUploadList(context)

        ReactiveNetwork
            .observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isConnectedToInternet ->
                isReachable = isConnectedToInternet
                // Each emission of true restarts resumeUploads from the head of the pending list.
                // A false value only updates the flag and leaves in-flight uploads alone.
                if (isReachable) {
                    this.resumeUploads(context)
                }
            }
    }

    private fun getSuggestedEventTemplate(title: String?): EventTemplate? {
        if (title == null) return null

        for (template in templates) {
            template.containsSearchQuery(title)
        }
        return null
    }

    /**
     * Loads active events where the given user, not necessarily the signed-in one, has a true flag
     * in the members map. The result goes through MyKithUserEventsListener, and this method does
     * not touch myEvents. A null userId on a non-null user throws.
     */
    fun getMyKithUserEvents(
        context: Context?,
        user: EventUser?,
        listener: CompletionListenerTwoResponse<Boolean, List<Event>?>?
    ) {
        if (user == null) {
            listener?.onFailure(context?.getString(R.string.error_user_null))
            return
        }
        val activeState = Enums.EventState.Active
        // Dot notation addresses one key inside the members map: a userId of "u1" gives the field
        // path "members.u1", and the query keeps only documents where that key is true.
        val query = "members." + user.userId!!
        defaultStore.collection("events")
            .whereEqualTo("state", activeState.value)
            .whereEqualTo(query, true)
            .get()
            .addOnCompleteListener(MyKithUserEventsListener(listener))
    }

    /**
     * Loads the signed-in user's active events, replaces myEvents with them, and passes myEvents
     * itself to onResponse. When no one is logged in, the listener gets the localized "must be
     * logged in" message and no query is sent.
     */
    fun getUserEvents(
        context: Context?,
        listener: CompletionListenerTwoResponse<Boolean, List<Event>?>?
    ) {
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure(context?.getString(R.string.error_must_be_logged_in))
            return
        }
        val activeState = Enums.EventState.Active
        val query = "members." + user.userId!!
        defaultStore.collection("events")
            .whereEqualTo("state", activeState.value)
            .whereEqualTo(query, true)
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                if (task.isSuccessful) {
                    // The list is cleared only after the query succeeds, so a failed load keeps
                    // the previous contents instead of leaving an empty cache.
                    myEvents.clear()
                    for (document in task.result!!) {
                        val event = document.toObject(
                            Event::class.java
                        )
                        // toObject does not fill in the document id here, so each event gets it
                        // copied from the snapshot. Later writes address "events/{eventId}" with
                        // this value.
                        event.eventId = document.id
                        myEvents.add(event)
                    }
                    listener?.onResponse(true, myEvents)
                } else {
                    Log.w(Companion.TAG, "Error getting documents.", task.exception)
                    // A failed task always carries an exception, and its string form is what the
                    // listener receives.
                    listener?.onFailure(task.exception!!.toString())
                }
            }
    }

    /**
     * With onlyIncludeOwned false this just calls the two-argument overload, including its rewrite
     * of myEvents. With true it adds an ownerId filter and sends the result through
     * EventManagerUserEventsListener without touching the cache.
     */
    fun getUserEvents(
        context: Context?,
        onlyIncludeOwned: Boolean,
        listener: CompletionListenerTwoResponse<Boolean, List<Event>?>?
    ) {
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure(context?.getString(R.string.error_must_be_logged_in))
            return
        }
        if (onlyIncludeOwned) {
            val currentUser = AccountManager.getInstance().currentUser
            if (currentUser == null) {
                listener?.onFailure(context?.getString(R.string.error_must_be_logged_in))
                return
            }
            val activeState =
                Enums.EventState.Active
            val query = "members." + currentUser.userId!!
            defaultStore.collection("events")
                .whereEqualTo("ownerId", currentUser.userId)
                .whereEqualTo("state", activeState.value)
                .whereEqualTo(query, true)
                .get()
                .addOnCompleteListener(EventManagerUserEventsListener(listener))
        } else {
            getUserEvents(context, listener)
        }
    }

    /**
     * Reloads one event and swaps it into myEvents, then loads its assets. Nothing happens and
     * nothing is reported when either the user or the event is null, or when the read fails.
     */
    fun refreshEvent(event: Event?) {
        val user = AccountManager.getInstance().currentUser
        if (user == null || event == null) {
            return
        }
        defaultStore.collection("events")
            .document(event.eventId).get()
            .addOnCompleteListener { task: Task<DocumentSnapshot?> ->
                if (task.isSuccessful) {
                    val document = task.result
                    if (document != null) {
                        val updatedEvent = document.toObject(
                            Event::class.java
                        )
                        // The snapshot has no id field, so the id is carried over from the stale
                        // object. remove(event) uses Event's equals, so pass the instance taken
                        // from myEvents if you want it replaced rather than added a second time.
                        updatedEvent!!.eventId = event.eventId
                        myEvents.remove(event)
                        myEvents.add(updatedEvent)
                        getPhotosFromEvent(updatedEvent, EventManagerRefreshEventListener(updatedEvent))
                    }
                }
            }
    }

    /**
     * Changes the passed event in memory, setting updatedAt to the device clock and state, before
     * the write. That change stays even if the write fails. The write merges only the fields from
     * generateUpdateFields and leaves the rest of the document untouched.
     */
    fun updateEventState(
        context: Context?,
        event: Event?,
        state: Enums.EventState,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        if (event == null) {
            completionListener?.onFailure(context?.getString(R.string.event_required))
            return
        }
        event.updatedAt = System.currentTimeMillis()
        event.state = state.value
        // True only for a default event being deleted or archived. For example, archiving the
        // default event gives true, while deleting a normal event gives false. The flag is passed
        // on to UpdateEventStateCompleteListener.
        val removeFromList = event.isDefault && (state == Enums.EventState.Deleted || state == Enums.EventState.Archived)
        defaultStore.collection("events")
            .document(event.eventId).set(event.generateUpdateFields(), SetOptions.merge())
            .addOnCompleteListener(
                UpdateEventStateCompleteListener(
                    this,
                    state,
                    event,
                    removeFromList,
                    context,
                    completionListener
                )
            )
            .addOnFailureListener(UpdateEventStateFailureListener(completionListener))
    }

    /**
     * Fetches the event by id first and lets SetDefaultEventIdListener act on the result, so
     * nothing changes here when the id does not exist or the read fails.
     */
    fun setDefaultEventId(
        context: Context?,
        eventId: String?,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>
    ) {
        if (eventId == null) {
            completionListener.onFailure(context?.getString(R.string.error_must_be_logged_in))
            return
        }
        getEventById(eventId, SetDefaultEventIdListener(eventId, completionListener))
    }

    /**
     * A null event is reported as onResponse(false, null), not as onFailure, so callers must check
     * the boolean. The merge write touches only the fields from generateUpdateFields, with
     * updatedAt set to the device clock.
     */
    fun updateEvent(
        event: Event?,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        if (event == null) {
            completionListener?.onResponse(false, null)
            return
        }
        event.updatedAt = System.currentTimeMillis()
        defaultStore.collection("events")
            .document(event.eventId).set(event.generateUpdateFields(), SetOptions.merge())
            .addOnCompleteListener(UpdateEventCompleteListener(completionListener, event))
            .addOnFailureListener(UpdateEventFailureListener(completionListener))
    }

    /**
     * Fills in a new event and asks Firebase Dynamic Links for a short viewer link. The rest goes
     * to CreateEventLinkListener, which gets the event, the long link and the member and admin
     * codes. A missing user is reported as onResponse(false, null), and being offline as onFailure
     * with a localized message.
     */
    fun createEvent(
        activity: Activity,
        event: Event,
        eventId: String?,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            completionListener?.onResponse(false, null)
            return
        }
        if (!isReachable) {
            completionListener?.onFailure(activity.getString(R.string.unreachable_error_on_save))
            return
        }
        val userID = user.userId!!
        event.ownerId = userID
        event.state = Enums.EventState.Active.value
        // Gives the new event a random template from the cached list, or the id from the app's
        // default_template_id string when no templates have been loaded yet.
        val template = this.getRandomTemplate()
        if (template != null) {
            event.templateID = template.templateId
        } else {
            event.templateID = activity.getString(R.string.default_template_id)
        }
        // A caller-supplied id is used as is, so passing an existing id points the new event at
        // that document. A null id gives a fresh random UUID.
        event.eventId = eventId ?: UUID.randomUUID().toString()
        val time = System.currentTimeMillis()
        event.createdAt = time
        event.updatedAt = time
        // The owner always ends up in members with true, and any members already set by the caller
        // are kept, so owner queries on "members.{ownerId}" find the event.
        if (event.members != null) {
            event.members.put(userID, true)
        } else {
            event.members = hashMapOf(userID to true)
        }
        // Each code is drawn on its own with the same length and uppercased. Lookups in
        // joinEventByCode use the code as given, so entered codes must match this case.
        val viewOnlyCode =
            GeneralHelper.randomString(Constants.DFEAULT_SHARE_CODE_LENGTH).uppercase(Locale.getDefault())
        val memberCode =
            GeneralHelper.randomString(Constants.DFEAULT_SHARE_CODE_LENGTH).uppercase(Locale.getDefault())
        val fullAccessCode = GeneralHelper.randomString(Constants.DFEAULT_SHARE_CODE_LENGTH).uppercase(Locale.getDefault())
        // Maps each code to the role it grants, for example the member code to Member's value.
        // getRoleByCode in joinEventByCode resolves a code through this map.
        val shareCodes = hashMapOf(
            viewOnlyCode to Enums.EventUserRole.Viewer.value,
            memberCode to Enums.EventUserRole.Member.value,
            fullAccessCode to Enums.EventUserRole.Admin.value
        )
        event.shareCodes = shareCodes
        // A fourth random code, stored in shareCode. It is not one of the shareCodes keys, so
        // joinEventByCode's shareCodes query does not match it.
        val defaultCode = GeneralHelper.randomString(Constants.DFEAULT_SHARE_CODE_LENGTH).uppercase(Locale.getDefault())
        event.shareCode = defaultCode
        // The long link embeds viewOnlyCode: it is the viewer link.
        val link = DynamicLinkHelper.generateUrl(activity, event, null, viewOnlyCode, true)
        // Because the listener is tied to the activity, the Tasks API drops it when the activity
        // stops, and a link built after that is never passed on.
        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLongLink(Uri.parse(link))
            .buildShortDynamicLink()
            .addOnCompleteListener(
                activity,
                CreateEventLinkListener(
                    this,
                    event,
                    link,
                    activity,
                    memberCode,
                    fullAccessCode,
                    completionListener
                )
            )
    }

    /**
     * Writes the whole event map without merge, replacing any document already at
     * "events/{eventId}". On success it adds the event to myEvents, with no check for an entry
     * already there, and reports onResponse(true, event).
     */
    internal fun writeEvent(
        event: Event,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        defaultStore.collection("events")
            .document(event.eventId).set(event.map)
            .addOnCompleteListener { task: Task<Void?> ->
                if (task.isSuccessful) {
                    myEvents.add(event)
                    completionListener?.onResponse(true, event)
                }
            }
            .addOnFailureListener(WriteEventFailureListener(completionListener))
    }

    /**
     * Uses the Firebase uid as the event id, so each account has at most one such event.
     * CheckAndCreateUserEventListener decides what to do once the lookup comes back.
     */
    fun checkAndCreateUserEvent(
        activity: Activity,
        user: FirebaseUser?,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        if (user == null || user.uid == null) {
            completionListener?.onFailure(activity.getString(R.string.error_must_be_logged_in))
            return
        }
        getEventById(user.uid, CheckAndCreateUserEventListener(this, completionListener, activity, user))
    }

    /**
     * Reads "events/{eventId}/assets/{identifier}". Null arguments are reported with fixed English
     * messages, not string resources.
     */
    fun getAssetById(
        event: Event?, identifier: String?,
        completionListener: CompletionListenerTwoResponse<String, EventAsset>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Event is null")
            return
        }
        if (identifier == null) {
            completionListener?.onFailure("identifier is null")
            return
        }
        val documentReference = defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(identifier)
        documentReference.get().addOnCompleteListener(GetAssetByIdListener(completionListener))
    }

    /**
     * Reads "jobs/{identifier}". createJobforEvent calls this after a successful write, so its
     * listener gets the job as stored.
     */
    fun getJobById(
        identifier: String?,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (identifier == null) {
            completionListener?.onFailure("identifier is null")
            return
        }
        val documentReference = defaultStore.collection("jobs").document(identifier)
        documentReference.get().addOnCompleteListener(JobByIdListener(completionListener))
    }

    /**
     * The event must be non-null. A complete listener runs after both success and failure, so on a
     * failed read both registered listeners are called.
     */
    fun getPhotosFromEvent(event: Event?, completionListener: CompletionListener?) {
        val assetsRef = defaultStore.collection("events").document(event!!.eventId).collection("assets")
        assetsRef.get()
            .addOnFailureListener(EventManagerPhotosFromEventFailureListener(completionListener))
            .addOnCompleteListener(EventManagerPhotosFromEventCompleteListener(event, completionListener))
    }

    /**
     * Creates a job document and then reads it back for the listener. A null event or type returns
     * with no callback at all. It needs a logged-in user, because currentUser and its userId are
     * dereferenced with !!.
     */
    fun createJobforEvent(
        event: Event?,
        type: Enums.JobType?,
        assets: List<EventAsset>?,
        targetUserId: String?,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            return
        }
        if (type == null) {
            return
        }
        val identifier = UUID.randomUUID().toString()
        val job = EventJob()
        job.jobId = identifier
        // Stores the enum's ordinal, its position in declaration order, while state below stores a
        // value property. Reordering JobType would change what existing job types mean.
        job.type = type.ordinal
        job.eventId = event.eventId
        var uid = AccountManager.getInstance().currentUser!!.userId!!
        // Drop the 8-character prefix that some user ids carry
        if (uid.startsWith("AA65D930")) uid = uid.substring(8)
        job.creatorId = uid
        job.state = Enums.JobState.Requested.value
        // Maps each assetId to its asset type. When two assets share an id the later one wins, and
        // a null list leaves an empty map.
        job.assets = HashMap()
        if (assets != null) {
            for (asset in assets) {
                job.assets.put(asset.assetId, asset.type)
            }
        }
        if (targetUserId != null) job.targetUserId = targetUserId
        val time = System.currentTimeMillis()
        job.createdAt = time
        job.updatedAt = time
        // The listener gets nothing from the write itself. It is called only by getJobById after
        // the read-back, or by CreateJobFailureListener if the write fails.
        defaultStore.collection("jobs")
            .document(job.jobId).set(job.map)
            .addOnSuccessListener { getJobById(identifier, completionListener) }
            .addOnFailureListener(CreateJobFailureListener(completionListener))
    }

    /**
     * Uploads a photo file to Storage, in this order: optional early pending-asset response,
     * archive entry, upload. A null event or uri returns at once with no callback.
     */
    fun uploadPhotoForEvent(
        context: Context?, event: Event?, uri: Uri?, isAdmin: Boolean, assetID: String?,
        allowShare: Boolean, fromResumeUpload: Boolean,
        completionListener: CompletionListenerTwoResponse<String, EventAsset>?
    ) {
        if (event == null) return
        if (uri == null) return
        // On resume the archived assetID is passed back, so the retry uses the same Storage path
        // and the same archive key as the first attempt.
        val identifier = assetID ?: UUID.randomUUID().toString()
        // && binds tighter than ||, so this reads as resumed OR (reachable and not held for
        // moderation or admin) OR admin, and then a listener must be present. A resumed upload
        // (fromResumeUpload = true) always gets this early response: resumeUploads goes on to the
        // next entry from it.
        if ((fromResumeUpload || isReachable && (!event.isRequireModeration || isAdmin) || isAdmin) && completionListener != null) {
            // Report the pending asset right away for resumed uploads and admins, or when reachable and not held for moderation
            val immediateAsset = EventAsset.generatePendingAsset(
                identifier,
                uri.toString(),
                Enums.EventAssetType.Image,
                !event.isRequireModeration
            )
            // Example: not resumed, reachable, moderation on, not admin gives false || (true &&
            // false) || false = false, so no early response, and the listener hears only of
            // failure from this method.
            completionListener.onResponse(identifier, immediateAsset)
        }
        // The entry is archived before the upload starts, so if the process dies or goes offline
        // mid-upload, the saved list still holds it for resumeUploads.
        archiveUpload(context, event, uri, isAdmin, allowShare, identifier, false)
        // Example: event "e1" and asset id "a1" give the object path "events/e1/a1.jpg".
        val ref = storage.reference.child(
            String.format(
                "%s/%s/%s.jpg",
                "events",
                event.eventId,
                identifier
            )
        )
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        val uploadTask = ref.putFile(uri, metadata)

        uploadTask.addOnFailureListener { exception ->
            // Upload failed: report it and drop the archived entry
            uploadTask.cancel()
            if (completionListener != null) {
                completionListener.onFailure(exception.localizedMessage)
            }
            // A failed photo upload is removed from the saved list, so resumeUploads will not try
            // it again. Only a success, or a process exit before either listener runs, leaves it
            // there.
            removeFromArchive(context, event.eventId, identifier)
            Log.e("Lumora", "Upload failed: " + exception.localizedMessage)
        }.addOnSuccessListener(
            PhotoUploadSuccessListener(
                this,
                uri,
                ref,
                identifier,
                event,
                isAdmin,
                allowShare,
                context
            )
        )
    }

    /**
     * Makes a thumbnail from the video's file path, uploads that thumbnail, and hands the rest to
     * VideoThumbUploadListener along with the original uri. uri.path must be non-null or this
     * throws.
     */
    fun uploadVideoForEvent(
        context: Context?, event: Event?, uri: Uri?, isAdmin: Boolean, assetID: String?,
        allowShare: Boolean, fromResumeUpload: Boolean,
        completionListener: CompletionListenerTwoResponse<String, EventAsset>?
    ) {
        if (event == null) return
        if (uri == null) return

        val identifier = assetID ?: UUID.randomUUID().toString()
        var thumbnail = ThumbnailUtils.createVideoThumbnail(
            uri.path!!, MediaStore.Images.Thumbnails.MINI_KIND
        )
        val tempUri = CameraManager.saveImageTemporary(context, identifier, thumbnail)
        // With no thumbnail file (no readable video at uri.path, or no storage permission) the
        // video is not uploaded.
        if (tempUri == null) {
            completionListener?.onFailure("Video thumbnail could not be made")
            return
        }

        // Same rule as for photos, but the early pending asset points to the local thumbnail file
        // instead of the video uri.
        if ((fromResumeUpload || isReachable && (!event.isRequireModeration || isAdmin) || isAdmin) && completionListener != null) {
            // Report the pending asset right away for resumed uploads and admins, or when reachable and not held for moderation
            val immediateAsset = EventAsset.generatePendingAsset(
                identifier,
                tempUri.absolutePath,
                Enums.EventAssetType.Video,
                !event.isRequireModeration
            )
            completionListener.onResponse(identifier, immediateAsset)
        }
        // Archives the original video uri with isVideo true, so a resume runs this method again
        // and makes the thumbnail anew.
        archiveUpload(context, event, uri, isAdmin, allowShare, identifier, true)

        // The thumbnail uses the same "events/{eventId}/{id}.jpg" pattern as photos, so a photo
        // and a video never share an id.
        val ref = storage.reference.child(String.format("%s/%s/%s.jpg", "events", event.eventId, identifier))
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        val uploadTask = ref.putFile(Uri.fromFile(tempUri), metadata)

        // Unlike the photo path, a failed thumbnail upload does not call removeFromArchive, so the
        // entry stays in the saved list for the next resume.
        uploadTask.addOnSuccessListener(VideoThumbUploadListener(this, ref, tempUri, event, identifier, uri, completionListener, isAdmin, allowShare, context, identifier))
            .addOnFailureListener { e -> completionListener?.onFailure(e.localizedMessage) }
    }

    /**
     * Removes the first entry whose event id and asset id both match, and saves only when
     * something was actually removed. A null list or no match is a silent no-op.
     */
    internal fun removeFromArchive(context: Context?, eventId: String?, assetID: String?) {
        val removeItem = pendingUploadList?.firstOrNull { it.event?.eventId == eventId && it.assetID == assetID }
        if (pendingUploadList != null && removeItem != null && pendingUploadList!!.remove(removeItem)) {
            Log.i("Quinn", "Removing item list with size " + pendingUploadList?.size)
            savePendingUploadList(context)
        }
    }

    /**
     * Appends one entry and saves the whole list. It creates the list on first use, and uri must
     * be non-null.
     */
    private fun archiveUpload(
        context: Context?,
        event: Event?,
        uri: Uri?,
        isAdmin: Boolean,
        allowShare: Boolean,
        assetID: String?, isVideo: Boolean
    ) {
        if (pendingUploadList == null) pendingUploadList = ArrayList()
        val pendingAsset = PendingAsset()
        pendingAsset.event = event
        pendingAsset.assetID = assetID
        pendingAsset.uriString = uri!!.toString()
        pendingAsset.isAdmin = isAdmin
        pendingAsset.allowShare = allowShare
        pendingAsset.isVideo = isVideo
        pendingAsset.allowShare = allowShare
        pendingUploadList!!.add(pendingAsset)
        savePendingUploadList(context)
    }

    private fun savePendingUploadList(context: Context?) {
        // Without a context only the in-memory list changes. The saved copy then lags behind until
        // a later save gets a context.
        if (context == null) return
        val gson = Gson()
        Log.i("Quinn", "Saving list with size " + pendingUploadList?.size)
        // Serializes the full list, including each entry's nested Event, so the saved copy grows
        // with event size as well as entry count.
        SettingsHelper.setString(context, "PENDINGLIST", gson.toJson(pendingUploadList))
    }

    /**
     * Replaces the in-memory list with the saved one. When nothing is saved the stored string is
     * null, Gson returns null for it, and the list stays null. A null context leaves the field
     * untouched.
     */
    private fun loadPendingUploadList(context: Context?) {
        context?.run {
            val gson = Gson()
            val json = SettingsHelper.getString(this, "PENDINGLIST", null)
            pendingUploadList = gson.fromJson(json, object: TypeToken<List<PendingAsset>>() {}.type)
        }
    }

    /**
     * Runs pending uploads in sequence. It pops the head and saves, then re-uploads with
     * fromResumeUpload true, and that call's early response recurses. Trace [A, B]: pop A; A's
     * early response pops B; B's early response finds the list empty; B is re-archived, giving
     * [B], and then A, giving [B, A]. The recursion ends because each entry is re-archived only
     * after its early response. A video whose thumbnail fails calls the no-op onFailure instead,
     * which stops the chain.
     */
    private fun resumeUploads(context: Context?) {
        if (pendingUploadList != null && pendingUploadList!!.size > 0) {
            val pendingAsset = pendingUploadList!!.removeAt(0)
            savePendingUploadList(context)
            if (pendingAsset.isVideo) {
                uploadVideoForEvent(context, pendingAsset.event, Uri.parse(pendingAsset.uriString),
                    pendingAsset.isAdmin, pendingAsset.assetID, pendingAsset.allowShare, true,
                    object : CompletionListenerTwoResponse<String, EventAsset> {
                        override fun onResponse(responseOne: String, responseTwo: EventAsset) {
                            resumeUploads(context)
                        }

                        override fun onFailure(errorMessage: String) {
                            // Nothing to do on failure
                        }
                    })
            } else {
                uploadPhotoForEvent(context, pendingAsset.event, Uri.parse(pendingAsset.uriString),
                    pendingAsset.isAdmin, pendingAsset.assetID, pendingAsset.allowShare, true,
                    object : CompletionListenerTwoResponse<String, EventAsset> {
                        override fun onResponse(responseOne: String, responseTwo: EventAsset) {
                            resumeUploads(context)
                        }

                        override fun onFailure(errorMessage: String) {
                            // Nothing to do on failure
                        }
                    })
            }
        }
    }

    /**
     * Records an asset for an image that is already hosted at url, with no upload. It needs a
     * logged-in user, because currentUser is dereferenced with !!.
     */
    fun addPhotoReference(
        context: Context?,
        event: Event?,
        url: String,
        isAdmin: Boolean,
        allowShare: Boolean,
        completionListener: CompletionListenerTwoResponse<String, EventAsset>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Event is null")
            return
        }
        val photo = EventAsset()
        photo.assetId = UUID.randomUUID().toString()
        photo.flagCount = 0
        photo.type =Enums.EventAssetType.Image.ordinal
        // Example: moderation on and not admin gives NeedApproval with isApproved false.
        // Moderation off, or admin, gives Approved with isApproved true.
        val state = if (event.isRequireModeration && !isAdmin) {
            Enums.EventAssetState.NeedApproval
        } else {
            Enums.EventAssetState.Approved
        }
        photo.state = state.value
        photo.url = url
        photo.isApproved = !event.isRequireModeration || isAdmin
        photo.isAllowShare = allowShare
        val user = AccountManager.getInstance().currentUser!!
        photo.creatorId = user.userId
        val time = System.currentTimeMillis()
        photo.createdAt = time
        photo.updatedAt = time
        addPhotoToEvent(context, event, photo, completionListener)
    }

    /**
     * Builds a share link for the asset first and leaves everything after that, including any
     * write, to AddPhotoToEventShareLinkListener. Null arguments fail at once with fixed messages.
     */
    internal fun addPhotoToEvent(
        context: Context?, event: Event?, asset: EventAsset?,
        completionListener: CompletionListenerTwoResponse<String, EventAsset>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Need event id")
            return
        }
        if (asset == null) {
            completionListener?.onFailure("Need photo object")
            return
        }
        val link = DynamicLinkHelper.generateUrl(context, event, asset, null, false)
        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLongLink(Uri.parse(link))
            .buildShortDynamicLink()
            .addOnCompleteListener(
                AddPhotoToEventShareLinkListener(
                    this,
                    asset,
                    event,
                    completionListener
                )
            )
    }

    /**
     * Deletion is soft: it sets the Deleted state through updateAssetStateForEvent, and the asset
     * document and file remain.
     */
    fun deletePhotoFromEvent(
        event: Event?,
        photo: EventAsset,
        completionListener: CompletionListenerTwoResponse<Boolean?, Any?>
    ) {
        updateAssetStateForEvent(event, photo, Enums.EventAssetState.Deleted, completionListener)
    }

    /**
     * Merges only state and updatedAt into the asset document. The success listener gets the same
     * state and timestamp that were written.
     */
    fun updateAssetStateForEvent(
        event: Event?, asset: EventAsset?, state: Enums.EventAssetState,
        completionListener: CompletionListenerTwoResponse<Boolean?, Any?>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Need event id")
            return
        }
        if (asset == null) {
            completionListener?.onFailure("Need photo object")
            return
        }
        val update = HashMap<String, Any>()
        update["state"] = state.value
        val time = System.currentTimeMillis()
        update["updatedAt"] = time
        defaultStore.collection("events").document(event.eventId).collection("assets").document(asset.assetId)
            .set(update, SetOptions.merge())
            .addOnFailureListener(UpdateAssetStateFailureListener(completionListener))
            .addOnSuccessListener(UpdateAssetStateSuccessListener(completionListener, asset, state, time))
    }

    /**
     * Merges only allowShare and updatedAt. The success listener gets the written value and time
     * along with the asset.
     */
    fun updateAssetSharingForEvent(
        event: Event?, asset: EventAsset?, allowShare: Boolean,
        completionListener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Need event id")
            return
        }
        if (asset == null) {
            completionListener?.onFailure("Need photo object")
            return
        }
        val update = HashMap<String, Any>()
        update["allowShare"] = allowShare
        val time = System.currentTimeMillis()
        update["updatedAt"] = time
        defaultStore.collection("events").document(event.eventId).collection("assets").document(asset.assetId)
            .set(update, SetOptions.merge())
            .addOnFailureListener(UpdateAssetSharingFailureListener(completionListener))
            .addOnSuccessListener(
                UpdateAssetSharingSuccessListener(
                    completionListener,
                    asset,
                    allowShare,
                    time
                )
            )
    }

    /**
     * The like document's id is the user's id, so each user has one like per asset. Liking again
     * overwrites that document in full instead of adding another.
     */
    fun likeAsset(event: Event?, asset: EventAsset?, listener: CompletionListenerTwoResponse<Any?, Any?>?) {
        if (event == null) {
            listener?.onFailure("Need event object")
            return
        }
        if (asset == null) {
            listener?.onFailure("Need photo object")
            return
        }
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure("Need user object")
            return
        }
        val eventLike = EventUserLike()
        eventLike.likeId = user.userId
        eventLike.createdBy = user.userId
        eventLike.state = Enums.EventUserLikeState.Liked.value
        val time = System.currentTimeMillis()
        eventLike.createdAt =time
        eventLike.updatedAt = time
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(asset.assetId)
            .collection("likes").document(eventLike.likeId)
            .set(eventLike.map)
            .addOnSuccessListener(EventManagerLikeAssetSuccessListener(listener))
            .addOnFailureListener(EventManagerLikeAssetFailureListener(listener))
    }

    /**
     * Marks the user's like document Unliked through a merge, so the document and its other fields
     * stay.
     */
    fun unlikeAsset(
        event: Event?, asset: EventAsset?,
        listener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?
    ) {
        if (event == null) {
            listener?.onFailure("Need event object")
            return
        }
        if (asset == null) {
            listener?.onFailure("Need photo object")
            return
        }
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure("Need user object")
            return
        }
        val data = hashMapOf<String, Any>(
            "state" to Enums.EventUserLikeState.Unliked.value
        )
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(asset.assetId)
            .collection("likes").document(user.userId!!)
            .set(data, SetOptions.merge())
            .addOnSuccessListener(UnlikeAssetSuccessListener(listener))
            .addOnFailureListener(UnlikeAssetFailureListener(listener))
    }

    /**
     * Each call writes a new comment document with a random UUID id, so sending the same text
     * twice stores two comments.
     */
    fun addCommentToAsset(
        event: Event?,
        asset: EventAsset?,
        comment: String?,
        listener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            listener?.onFailure("Need event object")
            return
        }
        if (asset == null) {
            listener?.onFailure("Need photo object")
            return
        }
        if (comment == null) {
            listener?.onFailure("Need comment object")
            return
        }
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure("Need user object")
            return
        }
        val eventComment = EventUserComment()
        eventComment.commentId = UUID.randomUUID().toString()
        eventComment.comment = comment
        eventComment.createdBy = user.userId
        eventComment.state = Enums.EventUserCommentState.Active.value
        val time = System.currentTimeMillis()
        eventComment.createdAt = time
        eventComment.updatedAt = time
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(asset.assetId)
            .collection("comments").document(eventComment.commentId)
            .set(eventComment.map)
            .addOnSuccessListener(AddCommentToAssetSuccessListener(listener))
            .addOnFailureListener(AddCommentToAssetFailureListener(listener))
    }

    /**
     * Soft delete: only the comment's state is merged to Deleted. The signed-in user is checked,
     * but nothing here compares them with the comment's author.
     */
    fun deleteCommentToAsset(
        event: Event?,
        asset: EventAsset?,
        comment: EventUserComment?,
        listener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            listener?.onFailure("Need event object")
            return
        }
        if (asset == null) {
            listener?.onFailure("Need photo object")
            return
        }
        if (comment == null) {
            listener?.onFailure("Need comment object")
            return
        }
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure("Need user object")
            return
        }
        val data = hashMapOf<String, Any>(
            "state" to Enums.EventUserCommentState.Deleted.value
        )
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(asset.assetId)
            .collection("comments").document(comment.commentId)
            .set(data, SetOptions.merge())
            .addOnSuccessListener(DeleteCommentSuccessListener(listener))
            .addOnFailureListener(DeleteCommentFailureListener(listener))
    }

    /**
     * Same merge as deletion but with the Flagged state, so flagging and deleting overwrite each
     * other's state.
     */
    fun flagCommentToAsset(
        event: Event?,
        asset: EventAsset?,
        comment: EventUserComment?,
        listener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            listener?.onFailure("Need event object")
            return
        }
        if (asset == null) {
            listener?.onFailure("Need photo object")
            return
        }
        if (comment == null) {
            listener?.onFailure("Need comment object")
            return
        }
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            listener?.onFailure("Need user object")
            return
        }
        val data = hashMapOf<String, Any>(
            "state" to Enums.EventUserCommentState.Flagged.value
        )
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(asset.assetId)
            .collection("comments").document(comment.commentId)
            .set(data, SetOptions.merge())
            .addOnSuccessListener(FlagCommentSuccessListener(listener))
            .addOnFailureListener(FlagCommentFailureListener(listener))
    }

    /**
     * Replaces the cached templates only on success. On failure the old list stays and the
     * listener gets false.
     */
    fun refreshTemplates(listener: CompletionListener?) {
        defaultStore.collection("templates")
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                if (task.isSuccessful) {
                    templates.clear()
                    for (document in task.result!!) {
                        val template = document.toObject(
                            EventTemplate::class.java
                        )
                        template.templateId = document.id
                        templates.add(template)
                    }
                    listener?.onComplete(true)
                } else {
                    Log.w(Companion.TAG, "Error getting documents.", task.exception)
                    listener?.onComplete(false)
                }
            }
    }

    /**
     * Merges role into "events/{eventId}/settings/{userId}", creating that document if it does not
     * exist. A null event or userId gives onComplete(false).
     */
    fun updateUserRole(
        event: Event?, userId: String?,
        role: Enums.EventUserRole,
        listener: CompletionListener
    ) {
        if (event == null) {
            listener.onComplete(false)
            return
        }
        if (userId == null) {
            listener.onComplete(false)
            return
        }
        val properties = hashMapOf<String, Any>(
            "role" to role.value
        )
        defaultStore.collection("events").document(event.eventId).collection("settings").document(userId)
            .set(properties, SetOptions.merge())
            .addOnSuccessListener(UpdateUserRoleSuccessListener(listener))
            .addOnFailureListener(UpdateUserRoleFailureListener(listener))
    }

    /**
     * Stores the device clock's milliseconds, not server time, as lastViewedAt.
     */
    fun updateUserLastViewedAt(
        event: Event?,
        userId: String?,
        listener: CompletionListener
    ) {
        if (event == null) {
            listener.onComplete(false)
            return
        }
        if (userId == null) {
            listener.onComplete(false)
            return
        }
        val properties = hashMapOf<String, Any>(
            "lastViewedAt" to System.currentTimeMillis()
        )
        defaultStore.collection("events").document(event.eventId).collection("settings").document(userId)
            .set(properties, SetOptions.merge())
            .addOnSuccessListener(UpdateUserLastViewedAtSuccessListener(listener))
            .addOnFailureListener(UpdateUserLastViewedAtFailureListener(listener))
    }

    /**
     * Points settingsId at the user and writes settings.map without merge, so any field of the
     * stored settings document that is not in the map is removed.
     */
    fun updateEventSettings(
        event: Event?,
        user: EventUser?,
        settings: EventUserSettings?,
        listener: CompletionListener?
    ) {
        if (event == null) {
            listener?.onComplete(false)
            return
        }
        if (user == null) {
            listener?.onComplete(false)
            return
        }
        if (settings == null) {
            listener?.onComplete(false)
            return
        }
        settings.settingsId = user.userId
        defaultStore.collection("events").document(event.eventId).collection("settings").document(user.userId!!)
            .set(settings.map)
            .addOnSuccessListener(UpdateEventSettingsSuccessListener(listener))
            .addOnFailureListener(UpdateEventSettingsFailureListener(listener))
    }

    /**
     * Both listeners are registered, and a complete listener also runs on failure, so a failed
     * read reaches both.
     */
    fun getUserSettingsById(
        event: Event?, userID: String?,
        listener: CompletionListenerTwoResponse<Boolean?, EventUserSettings?>?
    ) {
        if (event == null) {
            listener?.onFailure("Error")
            return
        }
        if (userID == null) {
            listener?.onFailure("Error")
            return
        }
        defaultStore.collection("events").document(event.eventId).collection("settings").document(userID)
            .get()
            .addOnCompleteListener(EventManagerUserSettingsSuccessListener(listener))
            .addOnFailureListener(EventManagerUserSettingsFailureListener(listener))
    }

    /**
     * Listens to every event with the user's member flag and, unlike getUserEvents, applies no
     * state filter. The registration is not returned, so the listener stays active.
     */
    fun configureListenerForMyEvents(listener: CompletionListener) {
        val user = AccountManager.getInstance().currentUser ?: return

        val query = String.format("members.%s", user.userId)
        defaultStore.collection("events")
            .whereEqualTo(query, true)
            .addSnapshotListener(ConfigureListenerForMyEventsListener())
    }

    /**
     * The caller owns the returned registration and must call remove on it to stop updates.
     */
    fun configureListenerForEvent(event: Event?, listener: EventListener<DocumentSnapshot>): ListenerRegistration? {
        if (event == null) {
            return null
        }
        return defaultStore.collection("events")
            .document(event.eventId)
            .addSnapshotListener(listener)
    }

    fun configureListenerForEventSettings(
        event: Event?,
        userID: String?,
        listener: EventListener<DocumentSnapshot>
    ): ListenerRegistration? {
        if (event == null) {
            return null
        }
        // A null userID gives null and attaches no listener.
        return userID?.run {
            defaultStore.collection("events").document(event.eventId)
                .collection("settings")
                .document(this)
                .addSnapshotListener(listener)
        }
    }

    /**
     * Sends two separate merge writes, invites.{email}=true and inviteList.{email}=role, and
     * starts a contact save. None waits for the others, so their callbacks can arrive in any order
     * and more than one can reach completionListener.
     */
    fun inviteUserWithEmail(
        context: Context?, event: Event?, email: String?, role: Enums.EventUserRole,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Event is null")
            return
        }
        if (email == null) {
            completionListener?.onFailure("Email is null")
            return
        }

        val emailMap = hashMapOf(
            email to true
        )
        val dataToUpdate = hashMapOf<String, Any>(
            "invites" to emailMap
        )
        defaultStore.collection("events").document(event.eventId).set(dataToUpdate, SetOptions.merge())
            .addOnFailureListener(EventManagerInviteFailureNoOp(completionListener))
            .addOnSuccessListener(EventManagerInviteSuccessListener(completionListener, event, emailMap, email))

        val rolesMap = hashMapOf(
            email to role.value
        )
        val roleDataToUpdate = hashMapOf<String, Any>(
            "inviteList" to rolesMap
        )
        defaultStore.collection("events").document(event.eventId)
            .set(roleDataToUpdate, SetOptions.merge())
            .addOnFailureListener(EventManagerInviteFailureListener(completionListener))
            .addOnSuccessListener(EventManagerInviteWithRoleSuccessListener(completionListener, event, rolesMap, role, email))

        // Runs whatever the invite writes do, with its own listener, so the caller learns nothing
        // about the contact save.
        this.addEmailToContactList(context, email, EventManagerInviteEmptyListener())
    }

    /**
     * For each id it merges the members map and writes a settings document with the role. That is
     * two writes per id, each with its own listeners.
     */
    fun inviteUserWithIds(
        context: Context?, event: Event?, userIds: ArrayList<String>,
        role: Enums.EventUserRole, completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Event is null")
            return
        }
        if (userIds.isEmpty()) {
            completionListener?.onFailure("Email is null")
            return
        }
        val memberMap = HashMap<String, Boolean>()
        for (userID in userIds) {
            // memberMap keeps growing across iterations, so for ids [a, b] the writes carry {a}
            // and then {a, b}. Because of merge, repeating true is harmless.
            memberMap[userID] = true

            val dataToUpdate = hashMapOf<String, Any>(
                "members" to memberMap
            )

            defaultStore.collection("events").document(event.eventId).set(dataToUpdate, SetOptions.merge())
                .addOnFailureListener(EventManagerInviteIdsFailureListener(completionListener))
                .addOnSuccessListener(EventManagerInviteIdsSuccessNoOp(completionListener))
            val userSettings = EventUserSettings()
            userSettings.settingsId = userID
            userSettings.role = role.value
            val time = System.currentTimeMillis()
            userSettings.createdAt = time
            userSettings.updatedAt = time
            // The settings document is written without merge, so any existing settings for that
            // user are replaced by a fresh role and timestamps.
            defaultStore.collection("events").document(event.eventId)
                .collection("settings").document(userSettings.settingsId)
                .set(userSettings.map)
                .addOnSuccessListener(EventManagerInviteIdsWrittenListener(completionListener, event))
                .addOnFailureListener(EventManagerInviteIdsWriteFailureListener(completionListener))
        }
    }

    /**
     * Stores the email under "users/{rawId}/contacts" with a random id, so adding the same email
     * twice creates two contacts.
     */
    fun addEmailToContactList(
        context: Context?,
        email: String,
        completionListener: CompletionListenerTwoResponse<Boolean, String?>?
    ) {
        val user = AccountManager.getInstance().currentUser
        if (user == null) {
            completionListener?.onFailure(context?.getString(R.string.error_must_be_logged_in))
            return
        }

        val contact = EventUserContact()
        contact.email = email
        contact.contactId = UUID.randomUUID().toString()

        val time = System.currentTimeMillis()
        contact.createdAt = time
        contact.updatedAt = time

        defaultStore.collection("users").document(user.rawId)
            .collection("contacts").document(contact.contactId)
            .set(contact.getMap())
            .addOnFailureListener(AddEmailToContactListFailureListener(completionListener))
            .addOnSuccessListener(AddEmailToContactListSuccessListener(completionListener, user, contact, email))
    }

    /**
     * Merges members.{userId}=true into the event, which makes owner queries on that flag find it.
     * It needs a non-null event and user, and the success listener gets the role to apply.
     */
    fun joinUser(
        event: Event?,
        user: EventUser?,
        inviteRole: Enums.EventUserRole,
        completionListener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        val memberMap = HashMap<String, Boolean>()
        memberMap[user!!.userId!!] = true

        val dataToUpdate = hashMapOf<String, Any>(
            "members" to memberMap
        )
        defaultStore.collection("events").document(event!!.eventId).set(dataToUpdate, SetOptions.merge())
            .addOnFailureListener(EventManagerJoinUserFailureListener(completionListener))
            .addOnSuccessListener(
                EventManagerJoinUserSuccessListener(
                    this,
                    completionListener,
                    event,
                    memberMap,
                    user,
                    inviteRole
                )
            )
    }

    /**
     * Sets the member flag to false instead of removing the key, so queries on members.{id} ==
     * true no longer return the event. It needs a non-null event and a logged-in current user.
     */
    fun removeUser(
        context: Context?,
        event: Event?,
        user: EventUser?,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (user == null) return
        val memberMap = HashMap<String, Boolean>()
        memberMap[user.userId!!] = false

        val dataToUpdate = hashMapOf<String, Any>(
            "members" to memberMap
        )
        // Computed before the write, so RemoveUserSuccessListener knows whether the current user's
        // default event was the one affected.
        val isDefaultEvent = event?.eventId?.equals(AccountManager.getInstance().currentUser!!.defaultEventId) == true
        defaultStore.collection("events").document(event!!.eventId).set(dataToUpdate, SetOptions.merge())
            .addOnFailureListener { e -> completionListener?.onFailure(e.localizedMessage) }
            .addOnSuccessListener(RemoveUserSuccessListener(this, isDefaultEvent, memberMap, user, event, completionListener, context))
    }

    fun configureNotifications(
        event: Event?,
        user: EventUser?,
        enabled: Boolean?,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        // enabled is dereferenced with !!, so a null value throws even after the null checks for
        // event and user.
        if (event == null) {
            completionListener?.onFailure("Event must not be null")
            return
        }
        if (user == null) {
            completionListener?.onFailure("User must not be null")
            return
        }
        val dataToUpdate = hashMapOf<String, Any>(
            "enableNotifications" to enabled!!
        )
        defaultStore.collection("events").document(event.eventId)
            .collection("settings").document(user.userId!!)
            .set(dataToUpdate, SetOptions.merge())
            .addOnFailureListener(ConfigureNotificationsFailureListener(completionListener))
            .addOnSuccessListener(ConfigureNotificationsSuccessListener(completionListener, event))
    }

    /**
     * Same merge pattern as configureNotifications, on the allowDownloadAndShare field of the
     * user's settings document.
     */
    fun configureSharingOption(
        event: Event?,
        user: EventUser?,
        enabled: Boolean?,
        completionListener: CompletionListenerTwoResponse<Any?, Any?>?
    ) {
        if (event == null) {
            completionListener?.onFailure("Event must not be null")
            return
        }
        if (user == null) {
            completionListener?.onFailure("User must not be null")
            return
        }
        val dataToUpdate = hashMapOf<String, Any>(
            "allowDownloadAndShare" to enabled!!
        )
        defaultStore.collection("events").document(event.eventId)
            .collection("settings").document(user.userId!!)
            .set(dataToUpdate, SetOptions.merge())
            .addOnFailureListener(ConfigureSharingOptionFailureListener(completionListener))
            .addOnSuccessListener(ConfigureSharingOptionSuccessListener(completionListener, event))
    }

    /**
     * Linear search that returns the first template whose id matches, or null when none match or
     * the cache is empty.
     */
    fun getTemplateForID(templateID: String?): EventTemplate? {
        if (templateID == null) {
            return null
        }
        for (template in templates) {
            if (template.templateId == templateID) {
                return template
            }
        }
        return null
    }

    /**
     * Builds a query without running it. All drops the type filter, and a missing user gives null.
     */
    fun mainEventQuery(type: Enums.EventType): Query? {
        val user = AccountManager.getInstance().currentUser ?: return null

        val query = "members." + user.userId!!
        return if (type ==
            Enums.EventType.All
        ) {
            defaultStore.collection("events")
                .whereEqualTo("state", Enums.EventState.Active.value)
                .whereEqualTo(query, true)
        } else defaultStore.collection("events")
            .whereEqualTo("state", Enums.EventState.Active.value)
            .whereEqualTo("type", type.value)
            .whereEqualTo(query, true)
    }

    /**
     * For each active event the user belongs to but does not own, sets their role to Member.
     * onComplete(true) fires once those updates are queued, not when they finish. When there is no
     * current EventUser, the listener is never called.
     */
    fun convertAnonymousToPermanentAccount(
        user: FirebaseUser?,
        listener: CompletionListener?
    ) {
        if (user == null) {
            listener?.onComplete(false)
            return
        }
        val eventUser = AccountManager.getInstance().currentUser
        if (eventUser != null) {
            val query = "members." + eventUser.userId!!
            val activeState = Enums.EventState.Active
            defaultStore.collection("events")
                .whereEqualTo("state", activeState.value)
                .whereEqualTo(query, true)
                .get()
                .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            val event = document.toObject(
                                Event::class.java
                            )
                            event.eventId = document.id
                            if (!event.isOwner) {
                                updateUserRole(event, eventUser.userId,
                                    Enums.EventUserRole.Member,
                                    ConvertAnonymousToPermanentAccountListener
                                )
                            }
                        }
                        listener?.onComplete(true)
                    } else {
                        Log.w(Companion.TAG, "Error getting documents.", task.exception)
                        listener?.onComplete(false)
                    }
                }
        }
    }

    /**
     * Sets purchaseId and maxUploads from config, with the Long narrowed to Int, and then rewrites
     * the whole event through writeEvent, which also appends it to myEvents again.
     */
    fun convertFreeStreamToPaidStream(
        event: Event?,
        purchase: EventUserPurchase?,
        completionListener: CompletionListenerTwoResponse<Boolean?, Event?>?
    ) {
        if (event == null) {
            completionListener?.onResponse(false, null)
            return
        }
        if (purchase == null) {
            completionListener?.onResponse(false, null)
            return
        }
        event.purchaseId = purchase.purchaseId
        val manager = ConfigManager.getInstance()
        event.maxUploads = manager.maxUploadsPerPaidStream!!.toInt()
        writeEvent(event, ConvertFreeStreamToPaidStreamListener(purchase, event, completionListener))
    }

    /**
     * Counts all assets when userId is null, otherwise only that creator's assets. A null event
     * calls callback!!, which throws if no callback was passed.
     */
    fun getNumberOfUploads(
        event: Event?, userId: String?,
        callback: CompletionListenerTwoResponse<Boolean, Int>?
    ) {
        if (event == null) {
            callback!!.onResponse(false, 0)
            return
        }
        val assetRef: Query
        if (userId == null) {
            assetRef = defaultStore.collection("events").document(event.eventId).collection("assets")
        } else {
            assetRef = defaultStore.collection("events").document(event.eventId).collection("assets")
                .whereEqualTo("creatorId", userId)
        }
        assetRef.get()
            .addOnFailureListener(NumberOfUploadsFailureListener(callback))
            .addOnCompleteListener(EventManagerNumberOfUploadsListener(callback))
    }

    /**
     * Returns null without both event and settings. Results are capped only for anonymous
     * non-owners when config gives a positive maxAnonymousViewPerStream. For example, a value of
     * 20 adds limit(20), while an owner keeps 0 and gets no limit.
     */
    fun getQueryForEventPhotos(
        event: Event?, settings: EventUserSettings?,
        userId: String?, isAnonymous: Boolean
    ): Query? {
        if (event == null) {
            return null
        }
        if (settings == null) {
            return null
        }
        var maxAnonymousViewPerStream = 0L
        if (isAnonymous && !event.isOwner) {
            val manager = ConfigManager.getInstance()
            if (manager.maxAnonymousViewPerStream != null) {
                maxAnonymousViewPerStream = manager.maxAnonymousViewPerStream!!
            }
        }
        if (userId == null) {
            // For the whole stream, admins see states up to and including ModeratedDenied, and
            // everyone else up to and including ModeratedApproved. Firestore requires the first
            // orderBy to be on the field used in the range filter, so ordering is by state first
            // and then newest first.
            return if (settings.role ==
                Enums.EventUserRole.Admin.value) {
                if (maxAnonymousViewPerStream > 0) {
                    defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThanOrEqualTo("state", Enums.EventAssetState.ModeratedDenied.value).orderBy("state").orderBy("createdAt", Query.Direction.DESCENDING).limit(maxAnonymousViewPerStream)
                } else {
                    defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThanOrEqualTo("state", Enums.EventAssetState.ModeratedDenied.value).orderBy("state").orderBy("createdAt", Query.Direction.DESCENDING)
                }
            } else {
                if (maxAnonymousViewPerStream > 0) {
                    defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThanOrEqualTo("state", Enums.EventAssetState.ModeratedApproved.value).orderBy("state").orderBy("createdAt", Query.Direction.DESCENDING).limit(maxAnonymousViewPerStream)
                } else {
                    defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThanOrEqualTo("state", Enums.EventAssetState.ModeratedApproved.value).orderBy("state").orderBy("createdAt", Query.Direction.DESCENDING)
                }
            }
        }
        // A user viewing their own uploads sees every state below Deleted. Viewing another creator
        // uses strict less-than bounds, which exclude ModeratedDenied or ModeratedApproved
        // themselves.
        return if (userId == settings.settingsId) {
            defaultStore.collection("events").document(event.eventId).collection("assets")
                .whereLessThan("state", Enums.EventAssetState.Deleted.value)
                .whereEqualTo("creatorId", userId)
        } else if (settings.role == Enums.EventUserRole.Admin.value) {
            if (maxAnonymousViewPerStream > 0) {
                defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThan("state", Enums.EventAssetState.ModeratedDenied.value).whereEqualTo("creatorId", userId).limit(maxAnonymousViewPerStream)
            } else {
                defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThan("state", Enums.EventAssetState.ModeratedDenied.value).whereEqualTo("creatorId", userId)
            }
        } else {
            if (maxAnonymousViewPerStream > 0) {
                defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThan("state", Enums.EventAssetState.ModeratedApproved.value).whereEqualTo("creatorId", userId).limit(maxAnonymousViewPerStream)
            } else {
                defaultStore.collection("events").document(event.eventId).collection("assets").whereLessThan("state", Enums.EventAssetState.ModeratedApproved.value).whereEqualTo("creatorId", userId)
            }
        }
    }

    /**
     * With an event id, only purchases redeemed for that event are returned. Otherwise all of the
     * user's purchases are.
     */
    fun getQueryForPurchaseHistory(user: EventUser, event: Event?): Query {
        return event?.eventId?.run {
            defaultStore.collection("users").document(user.userId)
                .collection("purchases")
                .whereEqualTo("redeemedEventId", this)
        }
            ?: defaultStore.collection("users").document(
                user.userId
            )
                .collection("purchases")
    }

    /**
     * A read of a missing document still succeeds, so EventByIdSuccessListener has to handle a
     * snapshot that does not exist.
     */
    fun getEventById(eventID: String?, listener: CompletionListenerTwoResponse<Boolean, Event?>) {
        if (eventID == null) {
            listener.onFailure("eventID must not be null")
            return
        }
        defaultStore.collection("events")
            .document(eventID)
            .get()
            .addOnFailureListener(EventByIdFailureListener(listener))
            .addOnSuccessListener(EventByIdSuccessListener(listener))
    }

    /**
     * Finds at most one event whose shareCodes map holds the code with a value above 0, works out
     * the role from that code, and joins through joinUser. The code is matched exactly as given,
     * including case.
     */
    fun joinEventByCode(
        context: Context?, user: EventUser?, code: String?,
        listener: CompletionListenerTwoResponse<Boolean, Event?>?
    ) {
        if (user == null) {
            listener?.onFailure(context?.getString(R.string.error_must_be_logged_in))
            return
        }
        if (code == null) {
            listener?.onFailure(context?.getString(R.string.code_required))
            return
        }
        val firebaseKey = String.format("shareCodes.%s", code)
        defaultStore.collection("events")
            .whereGreaterThan(firebaseKey, 0)
            .limit(1)
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                if (task.isSuccessful) {
                    if (task.result!!.isEmpty) {
                        // When no event matches, context is dereferenced with !!, so this branch
                        // needs a non-null context.
                        listener?.onFailure(context!!.getString(R.string.no_event_with_code))
                        return@addOnCompleteListener
                    }
                    for (document in task.result!!.documents) {
                        val event = document.toObject(
                            Event::class.java
                        )
                        event!!.eventId = document.id

                        val role = event.getRoleByCode(code)
                        joinUser(event, user, role, listener)
                        break
                    }
                } else {
                    Log.w(Companion.TAG, "Error getting documents.", task.exception)
                    listener?.onFailure(task.exception!!.toString())
                }
            }
    }

    /**
     * Loads every like document, whatever its state. LikesLoadedListener gets the asset so the
     * result can be attached to it.
     */
    fun getLikesForAsset(
        event: Event?, eventAsset: EventAsset?,
        listener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?
    ) {
        if (event == null) {
            listener?.onFailure("Event must not be null")
            return
        }
        if (eventAsset == null) {
            listener?.onFailure("Asset must not be null")
            return
        }
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(eventAsset.assetId)
            .collection("likes")
            .get()
            .addOnCompleteListener(LikesLoadedListener(eventAsset, listener))
            .addOnFailureListener(LikesFailureListener(listener))
    }

    /**
     * Loads every comment document, including Deleted and Flagged ones, and leaves filtering to
     * CommentsLoadedListener.
     */
    fun getCommentsForAsset(
        event: Event?, eventAsset: EventAsset?,
        listener: CompletionListenerTwoResponse<Boolean?, EventAsset?>?
    ) {
        if (event == null) {
            listener?.onFailure("Event must not be null")
            return
        }
        if (eventAsset == null) {
            listener?.onFailure("Asset must not be null")
            return
        }
        defaultStore.collection("events").document(event.eventId)
            .collection("assets").document(eventAsset.assetId)
            .collection("comments")
            .get()
            .addOnCompleteListener(CommentsLoadedListener(eventAsset, listener))
            .addOnFailureListener(CommentsFailureListener(listener))
    }

    companion object {

        /**
         * The class's simple name, "EventManager", used as the log tag for failed queries.
         */
        internal val TAG = EventManager::class.java.simpleName

        @JvmField val instance = EventManager()
        fun getInstance() = instance
    }
}
