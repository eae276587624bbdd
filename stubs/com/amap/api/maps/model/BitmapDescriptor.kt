// Stand-in for the AMap SDK (not served by the registry): a marker icon, kept as its resource id.
package com.amap.api.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
