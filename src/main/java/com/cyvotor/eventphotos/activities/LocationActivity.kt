/*
 * Lets the user pick a place and hands it back to the caller as an Address result under "ADDRESS".
 * onCreate reads an optional starting coordinate from the intent and requests the map
 * asynchronously, and onMapReady then centres on that coordinate or on the device location, asking
 * for permission first through a prompt when needed. A place can be chosen by long-pressing the
 * map or by typing a search that LookupTask geocodes in the background. The map, the geocoder and
 * myLocation are shared by all these paths, and any pick first clears the existing markers.
 */
package com.cyvotor.eventphotos.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.SearchLocationAdapter
import com.cyvotor.eventphotos.fragments.PromptUserViewFragment
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_location.*
import java.io.IOException
import java.util.Locale

class LocationActivity : BaseActivity(), OnMapReadyCallback,
        SearchLocationAdapter.SearchLocationAdapterResponse,
        PromptUserViewFragment.PromptUserViewFragmentListener {

    private lateinit var geocoder: Geocoder
    private lateinit var locationCallback: LocationCallback
    private var mMap: GoogleMap? = null
    /**
     * Set only by the location callback in getUserLocation, and stays null when a passed
     * coordinate is shown. LookupTask uses it to limit searches to the area around the user.
     */
    private var myLocation: LatLng? = null
    /**
     * Half the width, in degrees, of the search box around myLocation. For example, a location at
     * 40.0, 22.0 gives a box from 39.5 to 40.5 latitude and 21.5 to 22.5 longitude.
     */
    private val HALF_SIDE = 0.5
    /**
     * A value of -1.0 in either coordinate means no location was passed, and the map falls back to
     * the device location.
     */
    private var lat: Double = -1.0
    private var lon: Double = -1.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        setupToolbar()
        setupBackButton()
        title = ""
        // These keys must match the ones written by getIntent in the companion object.
        lat = intent.getDoubleExtra("LAT", -1.0)
        lon = intent.getDoubleExtra("LONG", -1.0)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.g_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        geocoder = Geocoder(this, Locale.getDefault())

    }

    override fun onPause() {
        super.onPause()
        GeneralHelper.closeKeyboard(window.decorView)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // A passed location needs no permission, so the prompt is only for the user's own location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && (lat == -1.0 || lon == -1.0)) {
            //ask for permission
            if (SettingsHelper.getInt(this, "locationPermissionResultKey",
                            -1) != Enums.PermissionResponse.No.value) {
                // When the stored answer is No, no prompt is shown, and the map opens with no
                // marker and no camera move. The user's reply comes back through
                // onResponseSelected.
                val body = getString(R.string.location_permission)
                showPrompt(body, Enums.PromptUserType.LocationPermission, false, false, true, null)
            }
        } else {
            //show the passed location, otherwise the user's location
            if (lat != -1.0 && lon != -1.0) {
                val ltlng = LatLng(lat, lon)
                mMap?.addMarker(MarkerOptions().position(ltlng))
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 11f))
            } else {
                getUserLocation()
            }

        }
        mMap?.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
            override fun onMapLongClick(ltlng: LatLng) {
                // A long press replaces every marker. When the geocoder finds nothing, or fails
                // (offline or no service), the map stays empty.
                mMap?.clear()
                var addresses = try {
                    geocoder.getFromLocation(ltlng.latitude, ltlng.longitude, 1)
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
                //no address found for this point
                if (addresses.isNullOrEmpty()) return
                // Only the first, closest geocoder result is used. Its feature name becomes the
                // title and the formatted address the info-window text.
                var marker = MarkerOptions().position(ltlng).title(addresses[0].featureName)
                marker?.snippet(GeneralHelper.getFormattedAddress(addresses[0]))
                val addMarker = mMap?.addMarker(marker)
                // The Address is kept on the marker so that tapping its info window can return it.
                addMarker?.tag = addresses[0]
            }
        })
        mMap?.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(mark: Marker?) {
                val address = mark?.tag as Address
                val returnIntent = Intent()
                // Address is Parcelable, so the whole object travels back to the caller in the
                // result intent.
                returnIntent.putExtra("ADDRESS", address)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        })


    }

    companion object {

        /**
         * This request code is what onRequestPermissionsResult matches to resume getUserLocation.
         */
        const val LOCATION_PERMISSION_REQUEST = 5421

        /**
         * Passing -1.0 for either coordinate makes the map start at the device location instead.
         */
        fun getIntent(context: Context?, latitude: Double, longitude: Double): Intent {
            val intent = Intent(context, LocationActivity::class.java)
            intent.putExtra("LAT", latitude)
            intent.putExtra("LONG", longitude)
            return intent
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_location_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.setIconifiedByDefault(false)
        searchView.queryHint = getString(R.string.search_places)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Searching starts at three characters: "Ath" runs a lookup, while "At" hides the
                // list. Each keystroke starts a new task, and the task that finishes last sets the
                // list.
                if (newText.length > 2) {
                    if (recyclerView.visibility != RecyclerView.VISIBLE) {
                        recyclerView.visibility = RecyclerView.VISIBLE
                    }
                    LookupTask().execute(newText)
                } else {
                    if (recyclerView.visibility != RecyclerView.GONE) {
                        recyclerView.visibility = RecyclerView.GONE
                    }
                }
                // Returning false leaves the SearchView to do its default handling as well.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                Toast.makeText(this@LocationActivity, "query: $query", Toast.LENGTH_SHORT).show()
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        // Every menu item is reported as handled, including ones that are not matched above.
        return true
    }

    /**
     * An inner class, so it can read the activity's geocoder and myLocation. doInBackground runs
     * off the main thread, and onPostExecute updates the list on the main thread.
     */
    inner class LookupTask : AsyncTask<String, Void, List<Address>?>() {
        override fun doInBackground(vararg params: String?): List<Address>? {
            try {
                // Asks for up to 10 matches, kept inside the box around myLocation when the device
                // location is known and unbounded otherwise.
                return if (myLocation != null) {
                    geocoder.getFromLocationName(params[0], 10,
                            myLocation!!.latitude - HALF_SIDE,
                            myLocation!!.longitude - HALF_SIDE,
                            myLocation!!.latitude + HALF_SIDE,
                            myLocation!!.longitude + HALF_SIDE)
                } else {
                    geocoder.getFromLocationName(params[0], 10)
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
            // Reached only after an exception. onPostExecute then skips the update, so the list
            // shows the previous results.
            return null
        }

        override fun onPostExecute(result: List<Address>?) {
            super.onPostExecute(result)
            result?.let { addresses ->
                val adapter = SearchLocationAdapter(addresses, this@LocationActivity)
                recyclerView.adapter = adapter
            }
        }
    }

    /**
     * Called by SearchLocationAdapter when a result is tapped. It hides the list, replaces the
     * markers with one for this address and zooms in closer than the starting view. The activity
     * stays open, so the user can still change the pick.
     */
    override fun onAddressClicked(address: Address) {

        recyclerView?.visibility = RecyclerView.GONE
        recyclerView?.adapter = null
        //clear the map
        mMap?.clear()
        val ltlng = LatLng(address.latitude, address.longitude)
        var marker = MarkerOptions().position(ltlng).title(address.featureName)
        marker.snippet(GeneralHelper.getFormattedAddress(address))
        val addMarker = mMap?.addMarker(marker)
        addMarker?.tag = address
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14f))
        GeneralHelper.closeKeyboard(window.decorView)
        // The result reuses the activity's launch intent, so the caller also gets back the LAT and
        // LONG extras it sent.
        intent.putExtra("ADDRESS", address)
        setResult(Activity.RESULT_OK, intent)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST -> {
                // grantResults is empty when the request is cancelled. Only one permission is
                // requested, so only the first entry is checked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getUserLocation()
                }
            }
        }
    }

    override fun onResponseSelected(type: Enums.PromptUserType, response: Enums.PermissionResponse) {
        // Only a Yes answer opens the system permission dialog. Any other answer leaves the map
        // without a location.
        if (response == Enums.PermissionResponse.Yes)
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_PERMISSION_REQUEST)

    }

    /**
     * Subscribes to fused location updates and stops after the first fix. That fix is stored in
     * myLocation, marked on the map and centred at zoom 11.
     */
    private fun getUserLocation() {
        val locationRequest = LocationRequest.create()
        with(locationRequest) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 1000
            fastestInterval = 5000
        }
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The callback is kept in a field so that it can unsubscribe itself from inside
        // onLocationResult.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                for (location in locationResult.locations) {
                    myLocation = LatLng(location.latitude, location.longitude)
                    myLocation?.let {
                        mMap?.addMarker(MarkerOptions().position(it))
                        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 11f))
                        //no longer need the location callback
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                    // Only the first location in a batch is used. Together with
                    // removeLocationUpdates, this makes the request a one-shot.
                    break
                }
            }
        }
        // Checked again here because the prompt path can end without the permission being granted.
        // Without it, no updates are requested and myLocation stays null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A null Looper delivers callbacks on the calling thread's Looper, which here is the
            // main thread, so map calls are allowed.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)

        }
    }

    /**
     * Returns the simple class name "LocationActivity" for the getClassName member that this class
     * overrides from BaseActivity.
     */
    override fun getClassName(): String = LocationActivity::class.java.simpleName

}
