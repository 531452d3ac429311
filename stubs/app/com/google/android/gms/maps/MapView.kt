// Stand-in for Google Play services' com.google.android.gms.maps.MapView: the real library isn't on the class path,
// and without Google Play services its map never comes. This one is a plain FrameLayout (no map tiles are drawn)
// that holds a GoogleMap keeping camera and markers, and hands it to getMapAsync callers on the main looper.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var map: GoogleMap? = null

    /** Creates the map; must come before getMapAsync, as with the real MapView. */
    fun onCreate(savedInstanceState: Bundle?) {
        if (map == null) map = GoogleMap()
    }

    /** Nothing to resume: no tiles are drawn or fetched here. */
    fun onResume() {
    }

    /** Releases the map, as the real MapView releases its resources. */
    fun onDestroy() {
        map = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val map = checkNotNull(map) { "MapView.onCreate must be called before getMapAsync" }
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
