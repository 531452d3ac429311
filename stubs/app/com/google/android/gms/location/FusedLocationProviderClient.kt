// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient: the real library
// isn't on the class path, and without Google Play services it delivers no location. This one takes its fixes from
// Android's own LocationManager (GPS and network providers), so a Robolectric run can feed them through
// ShadowLocationManager, and hands each fix to the LocationCallback on the given looper.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** Needs ACCESS_FINE_LOCATION (or COARSE for the network provider), as LocationManager does. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        val providers = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else
            listOf(LocationManager.NETWORK_PROVIDER)
        for (provider in providers.filter { it in locationManager.allProviders }) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
