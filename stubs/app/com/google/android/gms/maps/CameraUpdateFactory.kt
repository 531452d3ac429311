// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (the real library isn't on the
// class path; see MapView.kt).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
