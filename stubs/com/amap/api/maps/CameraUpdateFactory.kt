// Stand-in for the AMap SDK (not served by the registry): only the members the app calls.
package com.amap.api.maps

import com.amap.api.maps.model.LatLngBounds

class CameraUpdate internal constructor(val bounds: LatLngBounds, val padding: Int)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate(bounds, padding)
}
