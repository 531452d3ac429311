/*
 * Shows a map, takes a location fix from the fused location provider, reverse geocodes it through
 * FindAddressService and returns the resulting AddressRequest to the calling activity. Control
 * runs from getMapAsync to onMapReady, which starts location updates. The first LocationResult
 * moves a marker, starts the lookup, enables the confirm button and stops the updates. The service
 * answers through AddressResultReceiver, and applyAddresses then fills in the address text and
 * addressRequest. addressRequest also marks a successful lookup: onResume restarts updates only
 * while it is null, and onConfirmClicked returns it, possibly still null, as the result extra.
 */
package com.quarivel.paperkarma.findmyaddress

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.findmyaddress.tracking.FindMyAddressTracking
import com.quarivel.paperkarma.model.request.AddressRequest

/*
Activity with a MapView to reverse geocode the address of the user's device.
*/

class FindMyAddressActivity : AppCompatActivity(),
        OnMapReadyCallback {

    /**
     * Zoom level used when centering the camera on a fix, where higher values are closer.
     */
    private val zoomLevel = 18f
    private val mapPadding = 114

    /**
     * Stays null until a successful geocode and is set only in applyAddresses.
     */
    private var addressRequest: AddressRequest? = null

    private var map: GoogleMap? = null
    private val fusedLocationClient by lazy {
        FusedLocationProviderClient(this)
    }
    /**
     * A single shared instance, so removeLocationUpdates can match the callback that
     * requestLocationUpdates registered.
     */
    private val locationCallback by lazy {
        createLocationCallback()
    }
    /**
     * Handler() binds to the looper of the thread that first reads this lazy value. That is the
     * main thread, through startAddressLookup, so onReceiveResult runs there and may update views.
     */
    private val addressReceiver by lazy {
        AddressResultReceiver(Handler())
    }

    private val tracking = FindMyAddressTracking()

    companion object {
        // The caller reads the returned AddressRequest under this key, so the value must match on
        // both sides.
        const val USER_ADDRESS_EXTRA = "User_addres_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_my_address)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupView(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                //Finished this activity when back arrow is clicked.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates stop on pause; onResume restarts them while the map is ready and no address was found.
     */
    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        if (map != null && addressRequest == null) startLocationUpdates()
    }

    override fun onDestroy() {
        findViewById<MapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.run {

            //Show the address text view.
            findViewById<TextView>(R.id.txt_found_address).visibility = View.VISIBLE

            startLocationUpdates()
        }

    }

    //Setup the view and onClickListeners.
    private fun setupView(savedInstanceState: Bundle?) {
        initMapView(savedInstanceState)

        //Confirm the found address when this is clicked.
        findViewById<Button>(R.id.btn_use_location).setOnClickListener( { this.onConfirmClicked(it) })
    }

    //Called when the confirm button is tapped.
    private fun onConfirmClicked(view: View) {
        //Send addressRequest to parent activity.
        val intent = Intent().apply {
            putExtra(USER_ADDRESS_EXTRA, addressRequest)
        }

        // Set before finish so the caller receives RESULT_OK. The button is enabled once a
        // location arrives, which can be before the geocode answers, so the extra may be null.
        setResult(Activity.RESULT_OK, intent)
        tracking.trackUseGpsAddress()
        finish()
    }

    //Setup the map view and request the map asynchronously.
    private fun initMapView(savedInstanceState: Bundle?) {
        // onCreate and onResume are forwarded to the MapView here, onDestroy in onDestroy.
        findViewById<MapView>(R.id.map_view).apply {
            onCreate(savedInstanceState)
            onResume()
            getMapAsync(this@FindMyAddressActivity)
        }
    }

    /**
     * After handling a result it removes the updates, so each startLocationUpdates call normally
     * leads to a single fix.
     */
    private fun createLocationCallback() = object: LocationCallback() {
        override fun onLocationResult(locationResults: LocationResult) {
            super.onLocationResult(locationResults)
            handleLocation(locationResults)

            stopLocationUpdates()
        }
    }

    private fun createLocationRequest() = LocationRequest().also {
        it.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Location permission is not checked here, so it must already be granted before onMapReady or
     * onResume reach this call.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        fusedLocationClient.requestLocationUpdates(
                createLocationRequest(),
                locationCallback,
                Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun handleLocation(location: LocationResult) {
        // lastLocation is the newest fix contained in the result.
        val latLng = LatLng(location.lastLocation.latitude, location.lastLocation.longitude)
        moveMarkerTo(latLng)
        startAddressLookup(latLng)

        //Enable the confirm button.
        findViewById<Button>(R.id.btn_use_location).isEnabled = true
    }

    //Move marker and map to new location.
    private fun moveMarkerTo(latLng: LatLng) {
        val update = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel)
        map?.run {
            moveCamera(update)
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_green_marker))
            // Each call adds another marker, and earlier markers stay on the map.
            addMarker(markerOptions)
        }
    }

    //Call intent service to reverse geocode.
    private fun startAddressLookup(latLng: LatLng) {
        val intent = Intent(this, FindAddressService::class.java)

        //Receiver for the found addresses.
        intent.putExtra(FindAddressService.RECEIVER_EXTRA, addressReceiver)

        //LatLng extra for geocoding.
        intent.putExtra(FindAddressService.LATLNG_EXTRA, latLng)
        startService(intent)
    }

    //format address from passed in address.
    private fun formatAddress(addresses: List<Address>): String {
        // For example, subThoroughfare 12, thoroughfare Main St, locality Springfield, adminArea
        // IL and postalCode 62701 give 12 Main St, Springfield, IL, 62701, and any null part
        // appears as the word null. Only the first address is read, so the list must be non-empty,
        // which applyAddresses checks.
        var streetName = addresses[0].thoroughfare
        if(addresses[0].subThoroughfare != null) {
            streetName = addresses[0].subThoroughfare + " " + streetName
        }

        return "${streetName}, ${addresses[0].locality}, ${addresses[0].adminArea}, ${addresses[0].postalCode}"
    }

    private fun applyAddresses(addresses: List<Address>) {
        // An empty list leaves both the text and addressRequest as they were.
        if(addresses.isNotEmpty()) {
            //Display address string on address UI.
            findViewById<TextView>(R.id.txt_found_address).text = formatAddress(addresses)

            //Build addressRequest object from addresses list.
            var streetName = addresses[0].thoroughfare
            if(addresses[0].subThoroughfare != null) {
                streetName = addresses[0].subThoroughfare + " " + streetName
            }

            // Only street, locality, adminArea and postalCode are filled in, and the other three
            // arguments are null.
            addressRequest = AddressRequest(
                    null,
                    streetName,
                    null,
                    addresses[0].locality,
                    addresses[0].adminArea,
                    addresses[0].postalCode,
                    null)
        }
    }

    //Receiver for the intent service.
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // FAILURE_RESULT is ignored, so the text and addressRequest keep their previous values
            // and the confirm button stays enabled.
            if (resultCode == FindAddressService.SUCCESS_RESULT) {
                handleResultBundle(resultData)
            }
        }

        private fun handleResultBundle(resultData: Bundle) {
            val addresses = ArrayList<Address>()
            // Copies the parcelled list into a new ArrayList, and a missing key yields an empty
            // list.
            resultData.getParcelableArrayList<Address>(FindAddressService.RESULT_DATA_KEY)?.forEach {
                addresses.add(it)
            }
            applyAddresses(addresses)
        }
    }
}
