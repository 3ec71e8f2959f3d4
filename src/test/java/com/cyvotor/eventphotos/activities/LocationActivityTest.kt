/*
 * Drives LocationActivity without Play services. mapReady hands the activity a GoogleMap built
 * over a java.lang.reflect.Proxy that records every argument passed to it in drawn, so markers and
 * listeners can be found there afterwards. A Robolectric shadow replaces Geocoder, answering a
 * name search from one fixed address and failing any reverse lookup with an IOException. The tests
 * cover the permission prompt, a search returned to CreateEventActivity as an ADDRESS extra, a
 * given place marked at once and a long press that finds no address.
 */
package com.cyvotor.eventphotos.activities

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.fragments.PromptUserViewFragment
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzan
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * Issue 19: choosing a place in LocationActivity for a new stream. Google's map needs Play
 * services, which are not here: the test hands the screen a map over a delegate that records what
 * is drawn, and the device's geocoder answers from a fixed list of places.
 */
@Config(shadows = [LocationActivityTest.PlacesGeocoder::class])
class LocationActivityTest : AppTest() {
    /**
     * Every argument the recording delegates receive, in call order; JUnit builds a new test
     * instance per test, so each test starts empty.
     */
    private val drawn = mutableListOf<Any?>()


    /**
     * The create screen for a Group asks LocationActivity for a result. The prompt's yes button
     * requests fine location and stores Yes under the settings key. Searching town reaches the
     * geocoder shadow, and the row's subtitle joins number, street, town and state. Choosing the
     * row hides the list and marks the place. Back returns the Address, which receiveResult passes
     * to the create screen by hand.
     */
    @Test
    fun searchAPlaceAndReturnItToTheCreateScreen() {
        signUp("Ann")
        val create = launch(CreateEventActivity::class.java, CreateEventActivity.getIntent(app, Enums.EventType.Group))
        create.findViewById<View>(R.id.eventLocationContainer)!!.performClick()
        val request = shadowOf(create).nextStartedActivityForResult
        val location = launch(LocationActivity::class.java, request.intent)
        mapReady(location)
        val prompt = location.supportFragmentManager.findFragmentByTag("fragment_alert") as PromptUserViewFragment
        assertEquals(location.getString(R.string.location_permission), prompt.requireView().findViewById<TextView>(R.id.promptMessageTextView)!!.text)
        prompt.requireView().findViewById<View>(R.id.yesButton)!!.performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(location).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(Enums.PermissionResponse.Yes.value, SettingsHelper.getInt(app, "locationPermissionResultKey", -1))

        val search = location.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("town", false)
        val list = location.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The adapter fills only after the geocoder's listener answers, and the holder exists only
        // once the list is laid out, so the wait covers both.
        waitFor("the places found") { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Town Hall", row.findViewById<TextView>(R.id.titleTextView)!!.text)
        assertEquals("1, Main Street, Springfield, Oregon", row.findViewById<TextView>(R.id.subtitleTextView)!!.text)
        row.performClick()
        assertEquals(View.GONE, list.visibility)
        // The last MarkerOptions passed to the map delegate, carrying the chosen place's position
        // and name.
        val marker = drawn.filterIsInstance<MarkerOptions>().last()
        assertEquals(LatLng(44.05, -123.02) to "Town Hall", marker.position to marker.title)

        location.onBackPressed()
        val address = shadowOf(location).resultIntent.getParcelableExtra<Address>("ADDRESS")!!
        assertEquals(44.05 to -123.02, address.latitude to address.longitude)
        shadowOf(create).receiveResult(request.intent, shadowOf(location).resultCode, shadowOf(location).resultIntent)
        assertEquals("1, Main Street, Springfield, Oregon", create.findViewById<TextView>(R.id.locationTextView)!!.text.toString())
    }

    /**
     * No prompt appears in any of three cases: coordinates passed in, a stored No answer, or the
     * permission already granted.
     */
    @Test
    fun aRefusedPromptIsNotAskedAgainAndAGivenPlaceIsMarked() {
        // A given place is marked at once, before the app may read the user's own location.
        val given = launch(LocationActivity::class.java, LocationActivity.getIntent(app, 44.05, -123.02))
        mapReady(given)
        assertEquals(null, given.supportFragmentManager.findFragmentByTag("fragment_alert"))
        assertEquals(LatLng(44.05, -123.02), drawn.filterIsInstance<MarkerOptions>().single().position)
        // Cleared so the later single() counts markers from the later screens only; the refused
        // screen gets no coordinates, so exactly one marker is expected.
        drawn.clear()

        // A stored No keeps the prompt away even though the permission itself was never granted.
        SettingsHelper.setInt(app, "locationPermissionResultKey", Enums.PermissionResponse.No.value)
        val refused = launch(LocationActivity::class.java, Intent(app, LocationActivity::class.java))
        mapReady(refused)
        assertEquals(null, refused.supportFragmentManager.findFragmentByTag("fragment_alert"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val settings = launch(LocationActivity::class.java, LocationActivity.getIntent(app, 44.05, -123.02))
        mapReady(settings)
        assertEquals(null, settings.supportFragmentManager.findFragmentByTag("fragment_alert"))
        assertEquals(LatLng(44.05, -123.02), drawn.filterIsInstance<MarkerOptions>().single().position)
    }

    @Test
    fun aLongPressWithNoGeocodingServiceMarksNothing() {
        val location = launch(LocationActivity::class.java, Intent(app, LocationActivity::class.java))
        mapReady(location)
        // The activity's long-click listener was recorded in drawn when set on the map; the one
        // object of type zzan is it, and calling onMapLongClick stands for a press at that point.
        // The shadow's getFromLocation throws, so no marker is added and the screen stays open.
        drawn.filterIsInstance<zzan>().single().onMapLongClick(LatLng(44.1, -123.1))
        assertEquals(emptyList<MarkerOptions>(), drawn.filterIsInstance<MarkerOptions>())
        assertFalse(location.isFinishing)
    }

    /** Calls onMapReady as Google's map fragment would, with a map whose delegate records what is drawn. */
    private fun mapReady(activity: LocationActivity) {
        // The camera factory gets its recorder before onMapReady runs, so any camera update the
        // activity builds there is recorded as well.
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate::class.java))
        activity.onMapReady(GoogleMap(recorder(IGoogleMapDelegate::class.java)))
        idle()
    }

    /**
     * Each call's arguments are appended to drawn. A proxy that returns null for a primitive
     * return type throws NullPointerException, so the result follows the return type: a wrapped
     * new object for IObjectWrapper, false, 0f and 0 for the primitives, and null for all else,
     * void included.
     */
    private fun <T> recorder(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        args?.let { drawn.addAll(it) }
        when (method.returnType) {
            IObjectWrapper::class.java -> ObjectWrapper.wrap(Any())
            java.lang.Boolean.TYPE -> false
            java.lang.Float.TYPE -> 0f
            java.lang.Integer.TYPE -> 0
            else -> null
        }
    })


    /** The device's geocoder (no service here): a name search answers the places whose name holds the words. */
    @Implements(Geocoder::class)
    class PlacesGeocoder {
        // Shadows the listener form of the name search, the one taking bounds and a
        // GeocodeListener; the bounds are not used.
        @Implementation
        fun getFromLocationName(name: String, max: Int, south: Double, west: Double, north: Double, east: Double, listener: Geocoder.GeocodeListener) {
            val townHall = Address(Locale.US).apply {
                featureName = "Town Hall"; subThoroughfare = "1"; thoroughfare = "Main Street"; locality = "Springfield"; adminArea = "Oregon"
                latitude = 44.05; longitude = -123.02
            }
            // The name must appear within featureName, ignoring case, so town or hall finds Town
            // Hall and any other text gives an empty list; take(max) caps the count. The listener
            // is answered at once, on the calling thread.
            listener.onGeocode(listOf(townHall).filter { it.featureName.contains(name, ignoreCase = true) }.take(max))
        }

        /** A point's address needs the geocoding service, which is out of reach as when offline. */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = throw IOException("Service not Available")
    }
}
