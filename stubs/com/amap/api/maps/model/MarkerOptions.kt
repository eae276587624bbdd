// Stand-in for the AMap SDK (not served by the registry): only the members the app calls.
package com.amap.api.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions { position = latLng; return this }
    fun icon(descriptor: BitmapDescriptor?): MarkerOptions { icon = descriptor; return this }
    fun title(text: String?): MarkerOptions { title = text; return this }
}
