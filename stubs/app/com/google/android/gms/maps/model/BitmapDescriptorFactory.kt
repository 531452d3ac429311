// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (the real library
// isn't on the class path; see ../MapView.kt).
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
