// Stand-in for the AMap SDK (not served by the registry): only the members the app calls.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AMapUtils {
    /** Great-circle (haversine) distance in metres on a sphere of the earth's mean radius. */
    @JvmStatic
    fun calculateLineDistance(from: LatLng, to: LatLng): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return (2 * 6371008.8 * asin(sqrt(h))).toFloat()
    }
}
