// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the real library isn't on
// the class path; see ../MapView.kt): names the image of a marker.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)
