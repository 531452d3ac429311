// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (the real library isn't on
// the class path; see FusedLocationProviderClient.kt): receives the fixes asked for with requestLocationUpdates.
package com.google.android.gms.location

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {
    }
}
