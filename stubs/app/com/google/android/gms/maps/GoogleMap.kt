// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the real library isn't on the class path;
// see MapView.kt): keeps the camera position and the markers the app sets.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom: Float = 0f
        private set
    private val markerList = mutableListOf<Marker>()
    val markers: List<Marker> get() = markerList.toList()

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options.position, options.icon).also { markerList.add(it) }
}
