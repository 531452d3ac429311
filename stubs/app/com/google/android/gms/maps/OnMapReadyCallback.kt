// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (the real library isn't on the
// class path; see MapView.kt).
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
