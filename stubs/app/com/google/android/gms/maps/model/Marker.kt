// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (the real library isn't on the class
// path; see ../MapView.kt): a marker GoogleMap.addMarker placed.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng?, val icon: BitmapDescriptor?)
