// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (the real library isn't on the
// class path; see FusedLocationProviderClient.kt): the priority picks which Android location providers are asked.
package com.google.android.gms.location

class LocationRequest {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        private const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
