/*
 * Keeps the signed-in person's account state in one shared object and moves it between Firebase
 * Authentication, Firestore and Storage. Sign-in paths (stored session, email login, anonymous
 * sign-up, linking an anonymous account) set fUser and then load or create the matching users
 * document, which becomes currentUser. Once a profile exists, the device's messaging token is
 * registered under users/{uid}/devices; this runs alongside the caller's callback rather than
 * before it. Purchases, other users' profiles, jobs, avatars and live listeners all go through the
 * same singleton. They rely on fUser and currentUser having been filled by one of those sign-in
 * paths first.
 */
package com.cyvotor.eventphotos.managers

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.DataEvents
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventJob
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserDevice
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.greenrobot.eventbus.EventBus

/**
 * The private constructor means all callers share the one instance in the companion, so the user
 * state set by one screen is what every other screen reads.
 */
class AccountManager private constructor() {
    /**
     * A copy of the Firebase user, set by initialize, login, anonymous sign-up,
     * checkAndCreateAccount and account linking; logout does not clear it. Several methods
     * dereference it with !!, so they require one of those paths to have run first.
     */
    internal var fUser: FirebaseUser? = null
    internal var mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    internal var firestoreDb: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Becomes true only after initialize's profile lookup has finished, whether or not a profile
     * was found.
     */
    var isInitialized: Boolean = false
        private set
    /**
     * Caches profiles loaded by getUserByID, keyed by the id exactly as the caller passed it
     * (prefix included), and never evicted here.
     */
    private val fetchedUser: MutableMap<String, EventUser> = HashMap()
    /**
     * The Firestore profile of the signed-in person; callers may read it, but only this module
     * replaces it.
     */
    var currentUser: EventUser? = null
        internal set

    /**
     * True only when the Firestore profile is loaded and Firebase Auth has a session; either one
     * alone is not enough.
     */
    val isLoggedIn: Boolean
        get() = this.currentUser != null && this.mAuth.currentUser != null

    companion object {
        val TAG: String = AccountManager::class.java.simpleName
        /**
         * Created eagerly when the companion is first touched; getInstance returns this same
         * object for callers that use a function.
         */
        @JvmField val instance = AccountManager()
        fun getInstance() = instance
    }

    /**
     * Chooses the purchase that grants access for the user's account type; Complimentary users get
     * an object made here that is never stored.
     */
    val availablePurchase: EventUserPurchase?
        get() {
            if (currentUser == null) { return null }

            // Registered users need the first stream purchase whose redeemed flag is false; a
            // stream purchase that is already redeemed is skipped.
            if (currentUser!!.type == Enums.EventUserType.Registered.value) {
                if (currentUser!!.purchases.isNotEmpty()) {
                    for (purchase in currentUser!!.purchases) {
                        if (purchase.productId != null && purchase.productId == "com.cyvotor.eventphotos.stream") {
                            if (purchase.redeemed == false) { return purchase }
                        }
                    }
                }
            } else if (currentUser!!.type == Enums.EventUserType.Monthly.value) {
                // Monthly users take the first monthly product whatever its redeemed flag. Only
                // when there is none does the second loop take the first unredeemed purchase of
                // any product. Example: [stream unredeemed, monthly redeemed] returns the monthly
                // one.
                if (currentUser!!.purchases.isNotEmpty()) {
                    for (purchase in currentUser!!.purchases) {
                        if (purchase.productId != null && purchase.productId == "com.cyvotor.eventphotos.monthly") { return purchase }
                    }
                    for (purchase in currentUser!!.purchases) {
                        if (purchase.redeemed == false) { return purchase }
                    }
                }
            } else if (currentUser!!.type == Enums.EventUserType.Complimentary.value) {
                // Built fresh on each read, so changes made to the returned object are lost and it
                // has no purchaseId.
                val compliementaryPurchase = EventUserPurchase()
                compliementaryPurchase.productId = "com.cyvotor.eventphotos.complimentary"

                return compliementaryPurchase
            }

            return null
        }

    /**
     * Starts at true, so having no Firebase session at all counts as anonymous.
     */
    val isAnonymousAccount: Boolean
        get() {
            var isAnonymous = true

            if (this.mAuth.currentUser != null) { isAnonymous = this.mAuth.currentUser!!.isAnonymous }

            return isAnonymous
        }

    /**
     * Restores state from the session Firebase Auth has persisted; with no session, getEventUser
     * answers false at once.
     */
    fun initialize(context: Context) {
        this.fUser = mAuth.currentUser

        this.getEventUser(this.fUser, object : CompletionListener {
            override fun onComplete(success: Boolean) {
                // The event is posted whether or not a profile was found, and isInitialized is set
                // only after the post. A subscriber that reads isInitialized while handling the
                // event on the posting thread still sees false.
                EventBus.getDefault().post(DataEvents(DataEvents.Event.INITIALIZE_COMPLETE))
                isInitialized = true
            }
        })
    }

    /**
     * Signs in, then loads the stored profile. The listener gets (success, null) after the profile
     * lookup, or (false, message) when Firebase rejects the credentials.
     */
    fun login(context: Context, email: String, password: String, listener: CompletionListenerTwoResponse<Boolean, String?>) {
        this.mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task: Task<AuthResult> ->
            if (task.isSuccessful) {
                Log.d(TAG, "signInWithEmail:success")
                this.fUser = mAuth.currentUser

                getEventUser(this.fUser, object : CompletionListener {
                    override fun onComplete(success: Boolean) {
                        if (success) {
                            // Token registration starts here but the listener is answered right
                            // away, without waiting for it; any failure of the registration is
                            // ignored.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
                                if (!task.isSuccessful) {
                                    return@addOnCompleteListener
                                }

                                // Get new token
                                val token = task.result

                                addUserDeviceToken(context, token, object : CompletionListenerTwoResponse<Any?, Any?> {
                                    override fun onFailure(errorMessage: String) { }

                                    override fun onResponse(responseOne: Any?, responseTwo: Any?) { }
                                })
                            }
                        }

                        // Without the user's stored profile there is no current user: the sign-in
                        // fails.
                        listener.onResponse(success, null)
                    }
                })
            } else {
                // Uses Firebase's localized reason when it gives one, otherwise the app's generic
                // login-failed string.
                val error = task.exception?.localizedMessage ?: null

                if (error != null) {
                    listener.onResponse(false, error)
                } else {
                    listener.onResponse(false, context.getString(R.string.login_failured))
                }
            }
        }.addOnFailureListener { e: Exception ->
            e.printStackTrace()
            listener.onFailure(context.getString(R.string.login_failured))
        }
    }

    /**
     * Only the auth session and currentUser are cleared. fUser, the fetchedUser cache and the
     * cached notification token stay as they were.
     */
    fun logout(listener: (() -> Unit)?) {
        this.mAuth.signOut()
        this.currentUser = null

        listener?.invoke()
    }

    /**
     * Assumes a signed-in Firebase user; the !! throws if there is none.
     */
    fun deleteAccount(listener: ((Boolean) -> Unit)?) {
        // Only a deleted account is signed out; a failed delete (e.g. one that needs a recent
        // sign-in) answers false and leaves the user signed in.
        this.mAuth.currentUser!!.delete().addOnCompleteListener { task ->
            if (task.isSuccessful) this.mAuth.signOut()

            listener?.invoke(task.isSuccessful)
        }
    }

    /**
     * Drops the two stored preference keys; the notification token cache key is left in place.
     */
    fun clearPreferences(context: Context) {
        SettingsHelper.remove(context, "kInfoMaxDisplayName")
        SettingsHelper.remove(context, "kInfoKeyOnInviteAdded")
    }

    /**
     * Signs in anonymously and refreshes templates, then creates or loads the profile with an
     * empty username and full name, then joins an event when a join code is given. The context
     * must be an Activity because of the cast below.
     */
    fun createAnonymousAccount(context: Context, joinCode: String?, listener: CompletionListener) {
        this.mAuth.signInAnonymously().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                this.fUser = mAuth.currentUser

                // The result of the template refresh is ignored; account creation goes ahead
                // either way.
                EventManager.instance.refreshTemplates(object : CompletionListener {
                    override fun onComplete(success: Boolean) {
                        checkAndCreateAccount(context as Activity, fUser, "", "", object : CompletionListener {
                            override fun onComplete(success: Boolean) {
                                if (success) {
                                    // A null or empty join code skips joining, and the result
                                    // reports only account creation.
                                    if (joinCode != null && joinCode.compareTo("") != 0) {
                                        EventManager.instance.joinEventByCode(context, currentUser, joinCode, object : CompletionListenerTwoResponse<Boolean, Event?> {
                                            override fun onResponse(callbackSuccess: Boolean, event: Event?) {
                                                SettingsHelper.setBoolean(context, "anonymousAccountOnboardedKey", true)
                                                listener.onComplete(true)
                                            }

                                            override fun onFailure(errorMessage: String) {
                                                // The onboarded flag is set even when joining fails,
                                                // so onboarding is treated as done; the listener
                                                // still gets false so the caller can report the
                                                // failed join.
                                                SettingsHelper.setBoolean(context, "anonymousAccountOnboardedKey", true)
                                                listener.onComplete(false)
                                            }
                                        })
                                    } else {
                                        SettingsHelper.setBoolean(context, "anonymousAccountOnboardedKey", true)
                                        listener.onComplete(true)
                                    }
                                } else {
                                    listener.onComplete(false)
                                }
                            }
                        })
                    }
                })
            } else {
                listener.onComplete(false)
            }
        }.addOnFailureListener { e: Exception ->
            e.printStackTrace()

            listener.onComplete(false)
        }
    }

    /**
     * Loads users/{uid}. If the document exists it becomes currentUser; if not, a new Registered
     * profile is written first. Both paths then make sure the user's own event exists. The
     * listener gets false only when the read or the write fails.
     */
    fun checkAndCreateAccount(context: Activity, user: FirebaseUser?, username: String, fullName: String, completionListener: CompletionListener?) {
        val userDocRef = this.firestoreDb.collection("users").document(user!!.uid)

        userDocRef.get().addOnCompleteListener { task: Task<DocumentSnapshot> ->
            if (task.isSuccessful) {
                this.fUser = user
                val document = task.result
                if (document != null && document.exists()) {
                    val userDocID = document.id
                    val currentUserId = mAuth.currentUser!!.uid

                    // The profile is adopted only when the document belongs to the current auth
                    // session. Otherwise currentUser is left alone, but the user event check below
                    // still runs.
                    if (userDocID.compareTo(currentUserId) == 0) {
                        val eventUser = document.toObject(EventUser::class.java)
                        if (eventUser != null) {
                            // The id and email are taken from the Firebase user, replacing
                            // whatever the document mapped.
                            eventUser.userId = user.uid
                            eventUser.emailAddress = user.email

                            this.currentUser = eventUser
                        }

                        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
                            if (!task.isSuccessful) {
                                return@addOnCompleteListener
                            }

                            // Get new token
                            val token = task.result

                            addUserDeviceToken(context, token, object : CompletionListenerTwoResponse<Any?, Any?> {
                                override fun onFailure(errorMessage: String) { }

                                override fun onResponse(responseOne: Any?, responseTwo: Any?) { }
                            })
                        }
                    }

                    // Both outcomes report true, so a failure to create the user event does not
                    // fail account setup.
                    EventManager.instance.checkAndCreateUserEvent(context, user, object : CompletionListenerTwoResponse<Boolean, Event?> {
                        override fun onResponse(success: Boolean, event: Event?) { completionListener?.onComplete(true) }

                        override fun onFailure(errorMessage: String) { completionListener?.onComplete(true) }
                    })

                    // Ends here so an existing profile is never overwritten by the blank one built
                    // below.
                    return@addOnCompleteListener
                }

                // A new profile is built from the given names. Its type is Registered even when
                // the caller is the anonymous sign-up, which passes empty strings for both names.
                val newUser = EventUser()
                newUser.username = username
                newUser.emailAddress = user.email
                newUser.fullName = fullName
                val now = System.currentTimeMillis()
                newUser.createdAt = now
                newUser.updatedAt = now
                newUser.type = Enums.EventUserType.Registered.value
                // currentUser is set before the write, so callers see the new profile at once; the
                // read-back below then replaces it with the stored copy.
                this.currentUser = newUser

                // A merge write, so fields already in the document and absent from the map are
                // kept.
                this.firestoreDb.collection("users").document(user.uid).set(newUser.map, SetOptions.merge()).addOnCompleteListener { docResult: Task<Void> ->
                    if (docResult.isSuccessful) {
                        // Reads the document back so currentUser is the stored form, with userId
                        // and email filled in by getEventUser.
                        getEventUser(this.fUser, object : CompletionListener {
                            override fun onComplete(success: Boolean) {
                                if (success) {
                                    // This path gets the token through FirebaseInstanceId, while
                                    // the existing-profile and login paths use FirebaseMessaging.
                                    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task: Task<InstanceIdResult> ->
                                        if (!task.isSuccessful) {
                                            Log.w(TAG, "getInstanceId failed", task.exception)
                                            return@OnCompleteListener
                                        }

                                        val token = task.result?.token
                                        if (token != null) {
                                            addUserDeviceToken(context, token, object : CompletionListenerTwoResponse<Any?, Any?> {
                                                override fun onFailure(errorMessage: String) { }

                                                override fun onResponse(responseOne: Any?, responseTwo: Any?) { }
                                            })
                                        }
                                    })

                                    EventManager.instance.checkAndCreateUserEvent(context, user, object : CompletionListenerTwoResponse<Boolean, Event?> {
                                        override fun onResponse(success: Boolean, event: Event?) { completionListener?.onComplete(true) }

                                        override fun onFailure(errorMessage: String) { completionListener?.onComplete(true) }
                                    })
                                } else {
                                    // The write worked, so the result is still true even if the
                                    // read-back failed; in that case the user event check is
                                    // skipped.
                                    completionListener?.onComplete(true)
                                }
                            }
                        })
                    } else {
                        completionListener?.onComplete(false)
                    }
                }
            } else {
                completionListener?.onComplete(false)
            }
        }
    }

    fun resetPassword(email: String, completionListener: CompletionListener?) {
        // Reports only whether Firebase accepted the request.
        this.mAuth.sendPasswordResetEmail(email).addOnCompleteListener { task: Task<Void> -> completionListener?.onComplete(task.isSuccessful) }
    }

    /**
     * Answers true only when users/{uid} exists. On any other outcome (no user, failed read,
     * missing document) currentUser is left unchanged and the answer is false.
     */
    internal fun getEventUser(fUser: FirebaseUser?, completionListener: CompletionListener?) {
        if (fUser != null) {
            val userDocRef = this.firestoreDb.collection("users").document(fUser.uid)
            userDocRef.get().addOnCompleteListener { task: Task<DocumentSnapshot> ->
                if (task.isSuccessful) {
                    val document = task.result
                    if (document != null) {
                        if (document.exists()) {
                            // The mapped object gets its id and email from the Firebase user, so
                            // these two values follow the auth account.
                            this.currentUser = document.toObject(EventUser::class.java)
                            this.currentUser!!.emailAddress = fUser.email
                            this.currentUser!!.userId = fUser.uid
                            completionListener?.onComplete(true)
                        } else {
                            completionListener?.onComplete(false)
                        }
                    } else {
                        completionListener?.onComplete(false)
                    }
                } else {
                    completionListener?.onComplete(false)
                }
            }
        } else {
            completionListener?.onComplete(false)
        }
    }

    /**
     * Replaces currentUser at once, then merge-writes the given user's map into the signed-in
     * user's document. Both fUser and user must be non-null.
     */
    fun updateCurrentUser(user: EventUser?, completionListener: CompletionListener?) {
        this.currentUser = user

        val userDocRef = this.firestoreDb.collection("users").document(this.fUser!!.uid)

        // true is reported on a successful write and false only from the failure listener.
        userDocRef.set(user!!.map, SetOptions.merge()).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                completionListener?.onComplete(true)
            }
        }.addOnFailureListener { completionListener?.onComplete(false) }
    }

    /**
     * Adds an email and password credential to the signed-in anonymous Firebase user. The uid
     * stays the same, so the same users document is updated in place.
     */
    fun convertAnonymousToPermanentAccount(email: String?, password: String?, fullName: String, displayName: String, completionListener: CompletionListenerTwoResponse<Boolean, FirebaseUser?>) {
        if (email == null) {
            completionListener.onFailure("Email is required")
            return
        }

        if (password == null) {
            completionListener.onFailure("Password is required")
            return
        }

        val credential = EmailAuthProvider.getCredential(email, password)

        if (credential == null) {
            completionListener.onFailure("Unable to create account")
            return
        }

        // linkWithCredential works on the existing anonymous user, so fUser must have been set by
        // the anonymous sign-up.
        this.fUser!!.linkWithCredential(credential).addOnSuccessListener { authResult ->
            this.fUser = authResult.user

            this.currentUser!!.fullName = fullName
            this.currentUser!!.username = displayName
            this.currentUser!!.type = Enums.EventUserType.Registered.value

            // The caller gets true once linking works, whatever the result of the profile write.
            updateCurrentUser(currentUser, object : CompletionListener {
                override fun onComplete(success: Boolean) { completionListener.onResponse(true, fUser) }
            })
        }.addOnFailureListener { exception -> completionListener.onFailure(exception.localizedMessage) }
    }

    /**
     * Uploads the image, takes its download URL, stores it in avatarURL and saves the profile.
     * With no currentUser it returns without calling the listener.
     */
    fun uploadAvatarPhoto(uri: Uri, completionListener: CompletionListener?) {
        if (this.currentUser == null) { return }

        val storageRef = storage.reference
        // The path is fixed for each uid, so every upload overwrites the previous avatar.
        val fileRef = storageRef.child("avatars/" + this.fUser!!.uid + "/avatar_image.jpg")

        val uploadTask: UploadTask = fileRef.putFile(uri)

        uploadTask.addOnFailureListener {
            completionListener?.onComplete(false)
        }.addOnSuccessListener { taskSnapshot: UploadTask.TaskSnapshot ->
            fileRef.downloadUrl.addOnSuccessListener { uri: Uri ->
                this.currentUser!!.avatarURL = uri.toString()

                // The listener's result here comes from saving the profile, not from the upload.
                updateCurrentUser(currentUser, completionListener)
            }
        }
    }

    //region Add User Token to Firestore Database
    fun addUserDeviceToken(context: Context, token: String?, completionListener: CompletionListenerTwoResponse<Any?, Any?>?) {
        // Adds a device document with a generated id under users/{uid}/devices and caches the
        // token locally on success. A null token, no profile or no auth session fails before
        // anything is written.
        if (token == null) {
            completionListener?.onFailure("Need token object")
            return
        }

        if (this.currentUser == null) {
            completionListener?.onFailure(context.getString(R.string.error_must_be_logged_in))
            return
        }

        val eventUserDeviceToken = EventUserDevice()
        eventUserDeviceToken.platform = "android"
        eventUserDeviceToken.token = token
        val now = System.currentTimeMillis()
        eventUserDeviceToken.createdAt = now
        eventUserDeviceToken.updatedAt = now

        // This checks Firebase Auth directly, separately from the currentUser check above; both
        // must pass.
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            completionListener?.onFailure("Must be logged in")
            return
        }

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            completionListener?.onFailure("Must be logged in")
            return
        }

        // When the cached token differs from the new one, the old one's device documents are
        // removed first. Example: cached "A", new "B" deletes the documents with token A, adds B,
        // then caches B. The delete is not awaited.
        val cachedToken = SettingsHelper.getString(context, "kNotificationTokenCacheKey", null)
        if (cachedToken != null && cachedToken.compareTo(token) != 0) {
            deleteUserDeviceToken(cachedToken, object : CompletionListenerTwoResponse<Any?, Any?> {
                override fun onFailure(errorMessage: String) { }

                override fun onResponse(responseOne: Any?, responseTwo: Any?) { }
            })
        }

        firestoreDb.collection("users").document(uid).collection("devices").add(eventUserDeviceToken).addOnFailureListener { ex: Exception -> completionListener?.onFailure(ex.localizedMessage) }.addOnSuccessListener { documentReference: DocumentReference? ->
            SettingsHelper.setString(context, "kNotificationTokenCacheKey", token)
            completionListener?.onResponse(true, true)
        }
    }

    /**
     * Finds every device document whose token field equals the given value and deletes each one.
     * The deletes are started but not awaited.
     */
    fun deleteUserDeviceToken(token: Any?, completionListener: CompletionListenerTwoResponse<Any?, Any?>?) {
        if (token == null) {
            completionListener?.onFailure("Need token object")
            return
        }

        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            completionListener?.onFailure("Must be logged in")
            return
        }

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            completionListener?.onFailure("Must be logged in")
            return
        }

        this.firestoreDb.collection("users").document(uid).collection("devices").whereEqualTo("token", token).get().addOnCompleteListener { taskFind: Task<QuerySnapshot?> ->
            if (taskFind.isSuccessful) {
                val document = taskFind.result!!
                for (snapshot in document.documents) {
                    Log.d(TAG, "Delete DocumentSnapshot: " + snapshot.id)

                    this.firestoreDb.collection("users").document(uid).collection("devices").document(snapshot.id).delete()
                }

                // Success is reported as soon as the deletes have been started, not after they
                // finish.
                completionListener?.onResponse(true, null)
            } else {
                Log.d(TAG, "get failed with ", taskFind.exception)
                // A failed query is only logged and still reported as true, so callers cannot tell
                // it apart from success.
                completionListener?.onResponse(true, null)
            }
        }
    }

    /**
     * Lookup order: the current user, then the fetchedUser cache, then Firestore. Later calls for
     * the same id therefore skip the network.
     */
    fun getUserByID(userID: String, listenerTwoResponse: CompletionListenerTwoResponse<Boolean, EventUser?>?) {
        if (this.currentUser != null && this.currentUser!!.userId != null && userID == this.currentUser!!.userId) {
            listenerTwoResponse?.onResponse(true, currentUser)
            return
        }

        if (this.fetchedUser.containsKey(userID)) {
            listenerTwoResponse?.onResponse(true, this.fetchedUser[userID])
            return
        }

        var userDocID = userID
        // An id that starts with this 8-character prefix is looked up without it. The returned
        // user and the cache key keep the full id as passed.
        if (userID.startsWith("AA65D930")) {
            userDocID = userID.substring(8)
        }

        this.firestoreDb.collection("users").document(userDocID).get()
                .addOnCompleteListener { task: Task<DocumentSnapshot> ->
                    if (task.isSuccessful) {
                        val document = task.result
                        if (document != null) {
                            if (document.exists()) {
                                try {
                                    val eventUser = document.toObject(EventUser::class.java)!!
                                    eventUser.userId = userID

                                    // Purchases load in the background into this same object, so
                                    // the user returned below may have an empty or stale purchases
                                    // list at first.
                                    getUserPurchases(eventUser, null)

                                    // A document that belongs to the signed-in user replaces
                                    // currentUser instead of going into the cache.
                                    if (this.fUser != null) {
                                        if (document.id.compareTo(this.fUser!!.uid) == 0) {
                                            this.currentUser = eventUser
                                        } else {
                                            this.fetchedUser[userID] = eventUser
                                        }
                                    } else {
                                        this.fetchedUser[userID] = eventUser
                                    }

                                    listenerTwoResponse?.onResponse(true, eventUser)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    listenerTwoResponse?.onResponse(false, null)
                                }
                            } else {
                                listenerTwoResponse?.onResponse(false, null)
                            }
                        } else {
                            listenerTwoResponse?.onResponse(false, null)
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.exception)
                        listenerTwoResponse?.onResponse(false, null)
                    }
                }
    }

    /**
     * Writes a new Requested job under jobs/{uuid}, then reads it back through EventManager so the
     * listener receives the stored job.
     */
    fun createJobforAccount(user: EventUser?, type: Enums.JobType?, completionListener: CompletionListenerTwoResponse<Any?, Any?>?) {
        if (user == null) { return }
        if (type == null) { return }

        val jobId = UUID.randomUUID().toString()

        val newJob = EventJob()
        newJob.jobId = jobId
        // The type is stored as the enum's ordinal, while the state uses its value field;
        // reordering JobType changes what is stored.
        newJob.type = type.ordinal
        // The creator is the singleton's currentUser, which must be non-null. The user parameter
        // is only checked for null.
        newJob.creatorId = instance.currentUser!!.userId
        newJob.state = Enums.JobState.Requested.value
        newJob.assets = HashMap()
        val now = System.currentTimeMillis()
        newJob.createdAt = now
        newJob.updatedAt = now

        this.firestoreDb.collection("jobs").document(newJob.jobId).set(newJob.map)
                .addOnSuccessListener { EventManager.instance.getJobById(jobId, completionListener) }
                .addOnFailureListener { e: Exception ->
                    Log.w(TAG, "Error writing document", e)
                    completionListener?.onFailure(e.localizedMessage)
                }
    }

    //region Purchases
    fun getUserPurchases(user: EventUser?, completionListener: CompletionListenerTwoResponse<Any?, Any?>?) {
        // Replaces the user's purchases list with the documents under that user's purchases
        // collection. The response carries currentUser, whichever user was loaded.
        if (user == null) {
            completionListener?.onFailure("User is null")
            return
        }

        this.firestoreDb.collection("users").document(user.rawId).collection("purchases")
                .get()
                .addOnSuccessListener { querySnapshot: QuerySnapshot ->
                    user.purchases.clear()

                    for (document in querySnapshot.documents) {
                        // Each purchase gets its Firestore document id as purchaseId, so
                        // writePurchase later writes back to the same document.
                        user.purchases.add(document.toObject(EventUserPurchase::class.java)!!.also { it.purchaseId = document.id })
                    }

                    completionListener?.onResponse(true, currentUser)
                }
                .addOnFailureListener { exception -> completionListener?.onFailure(exception.localizedMessage) }
    }

    /**
     * A random id is used only when the purchase has none. An existing id is kept, so writing
     * again merges into the same document instead of adding one.
     */
    fun addPurchase(purchase: EventUserPurchase?, callback: ((purchase: EventUserPurchase?, success: Boolean) -> Unit)?) {
        if (purchase == null) { callback?.invoke(null, false); return }

        val purchaseId = UUID.randomUUID().toString()
        if (purchase.purchaseId == null) { purchase.purchaseId = purchaseId }

       this.writePurchase(purchase, callback)
    }

    fun associatePurchaseToStream(purchase: EventUserPurchase?, event: Event?, callback: ((purchase: EventUserPurchase?, success: Boolean) -> Unit)?) {
        if (purchase == null) { callback?.invoke(null, false); return }
        if (event == null) { callback?.invoke(null, false); return }

        // Only redeemedEventId is set before the merge write. getCurrentUserPurchaseListener
        // filters on this field.
        purchase.redeemedEventId = event.eventId
        this.writePurchase(purchase, callback)
    }

    /**
     * Merge-writes the purchase under the current user's purchases. purchaseId must already be
     * set, which addPurchase makes sure of.
     */
    fun writePurchase(purchase: EventUserPurchase?, callback: ((purchase: EventUserPurchase?, success: Boolean) -> Unit)?) {
        if (purchase == null) { callback?.invoke(null, false); return }

        if (this.currentUser != null) {
            this.firestoreDb.collection("users").document(this.currentUser!!.rawId).collection("purchases").document(purchase.purchaseId!!).set(purchase.getMap(), SetOptions.merge()).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    callback?.invoke(purchase, true)
                } else {
                    // On failure the callback gets null instead of the purchase.
                    callback?.invoke(null, false)
                }
            }
        } else { callback?.invoke(null, false) }
    }
    //endregion

    //region Query Listeners
    fun getCurrentUserListener(currentUserListener: ((user: EventUser) -> Unit)?): ListenerRegistration? {
        // Listens for changes to the signed-in user's document. Each snapshot replaces currentUser
        // and then calls the callback. The caller owns the returned registration and must remove
        // it; it is null when there is no fUser.
        var listener: ListenerRegistration?

        if (this.fUser != null) {
            listener = this.firestoreDb.collection("users").document(this.fUser!!.uid)
                    .addSnapshotListener { snapshot, e ->
                        if (snapshot != null && snapshot.exists()) {
                            val user = snapshot.toObject(EventUser::class.java)
                            if (user != null) {
                                // The uid and email come from fUser at the time of each snapshot,
                                // not from when the listener was set up.
                                user.userId = fUser!!.uid
                                user.emailAddress = fUser!!.email
                                this.currentUser = user
                                currentUserListener?.invoke(user)
                            }
                        }
                    }
        } else {
            listener = null
        }

        return listener
    }

    /**
     * Returns a query, not a live listener, so the caller attaches and removes the listener. With
     * an event it is limited to purchases redeemed for that event; with no fUser it is null.
     */
    fun getCurrentUserPurchaseListener(event: Event?): Query? {
        if (event != null && this.fUser != null) {
            return this.firestoreDb.collection("users").document(this.fUser!!.uid).collection("purchases")
                    .whereEqualTo("redeemedEventId", event.eventId)
        }

        if (this.fUser != null) {
            return this.firestoreDb.collection("users").document(this.fUser!!.uid).collection("purchases")
        }

        return null
    }
    //endregion
}
