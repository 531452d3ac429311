// Stand-in for Google Play services' com.google.android.gms.location.LocationResult (the real library isn't on the
// class path; see FusedLocationProviderClient.kt): a batch of fixes, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    /** The newest fix of the batch. */
    val lastLocation: Location
        get() = locations.last()
}
