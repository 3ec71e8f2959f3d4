package com.cyvotor.eventphotos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import standin.LinkShortener
import standin.LocalCloudServer
import java.util.UUID

/**
 * The host's part around each test. Robolectric has built EventPhotosApplication from the
 * manifest; here the local cloud and link-shortener stand-ins are up, and the manifest's
 * FirebaseInitProvider sets up FirebaseApp, as a device does. After each test the stand-ins' data
 * is cleared, the user is logged out and the event bus forgets its subscribers, so the next test's
 * app starts like a fresh install.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /** The screens a test built with [launch]; each is destroyed after the test. */
    protected val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun startHost() {
        LocalCloudServer.start()
        LinkShortener.install()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    @After
    fun clearStandIns() {
        screens.asReversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        AccountManager.instance.logout(null)
        FirebaseFirestore.getInstance().clearPersistence()
        idle()
        // A new process has a new event bus: screens a test left open hear nothing after it.
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (subscribers.get(EventBus.getDefault()) as Map<*, *>).keys.toList().forEach { EventBus.getDefault().unregister(it) }
    }

    /** Builds a screen as the system starts it, so no later test sees it. */
    protected fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screens.add(it) }.setup().get().also { idle() }

    /** Starts the screen the intent names (one the app started), as the system does. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> launch(intent: Intent): T =
        launch(Class.forName(intent.component!!.className) as Class<T>, intent)

    /** The stream as the app reads it. */
    protected fun stream(id: String): Event {
        var found: Event? = null
        EventManager.instance.getEventById(id, object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(ok: Boolean, e: Event?) { found = e }
            override fun onFailure(message: String?) {}
        })
        waitFor("stream $id") { found != null }
        return found!!
    }

    /** Signs the user in again through the app's own login, as LoginActivity does. */
    protected fun signIn(user: EventUser) {
        var done = false
        AccountManager.instance.login(app, user.emailAddress!!, "secret1", object : CompletionListenerTwoResponse<Boolean, String?> {
            override fun onResponse(ok: Boolean, error: String?) { done = ok }
            override fun onFailure(message: String?) {}
        })
        waitFor("signing in") { done }
    }

    /** Joins the user to the stream in the role, through EventManager as a share code does. */
    protected fun join(event: Event, user: EventUser, role: Enums.EventUserRole = Enums.EventUserRole.Member) {
        var done = false
        EventManager.instance.joinUser(event, user, role, object : CompletionListenerTwoResponse<Boolean, Event?> {
            override fun onResponse(ok: Boolean, e: Event?) { done = true }
            override fun onFailure(message: String?) {}
        })
        waitFor("joining") { done }
    }

    /** The message of the dialog shown last. */
    protected fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().requireViewById<TextView>(android.R.id.message).text.toString()

    /** The list of the popup menu showing now. */
    protected fun popupList(): ListView =
        shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }

    /** Picks an item of the popup menu showing now. */
    protected fun pickFromPopup(itemId: Int) {
        val list = popupList()
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** The ids of the items the popup menu showing now marks, top to bottom. */
    protected fun popupMarks(): List<Int> = popupList().adapter.let { items ->
        (0 until items.count).map { items.getItem(it) as MenuItem }.filter { it.isChecked }.map { it.itemId }
    }

    /** A document by its path, e.g. "events/<id>/assets/<assetId>". */
    protected fun doc(path: String): DocumentReference {
        val parts = path.split("/")
        var ref = db.collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        return ref
    }

    /** The Remote Config console's values; the stand-in has no server, so they go straight into its active values. */
    @Suppress("UNCHECKED_CAST")
    protected fun remoteConfig(vararg values: Pair<String, String>) {
        val field = FirebaseRemoteConfig::class.java.getDeclaredField("values").apply { isAccessible = true }
        (field.get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>).putAll(values)
    }

    /** Runs everything queued on the main looper. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, letting background threads (HTTP, Rx) work. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue("waited for $what", condition())
    }

    /**
     * Registers a new account through the app's own chain (the Auth stand-in's sign-up, then
     * AccountManager.checkAndCreateAccount with its profile, personal stream and default stream),
     * as RegisterActivity does, and returns the signed-in user.
     */
    protected fun signUp(name: String, activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()): EventUser {
        waitFor("the connectivity check") { EventManager.instance.isReachable }
        val email = "${name.lowercase()}-${UUID.randomUUID()}@example.com"
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user
        var done = false
        AccountManager.instance.checkAndCreateAccount(activity, user, name, "$name Example", CompletionListener { done = true })
        waitFor("the account") { done }
        return AccountManager.instance.currentUser!!
    }
}

/** Lays the view out again at its own size and place, as the next frame does. */
fun View.layOutAgain() {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}
