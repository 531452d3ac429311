// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (the real library isn't on the
// class path; see ../MapView.kt): what GoogleMap.addMarker builds a Marker from.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position: LatLng? = null
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
