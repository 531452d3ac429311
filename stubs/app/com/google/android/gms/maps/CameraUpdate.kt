// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (the real library isn't on the class
// path; see MapView.kt): where GoogleMap.moveCamera puts the camera.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)
