// Stand-in for the AMap SDK's map (not served by the registry; a map renderer): keeps the markers, the camera and the
// settings the app sets; nothing is drawn.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class AMap internal constructor() {

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng?)
    }

    class UiSettings internal constructor() {
        var isZoomControlsEnabled = true; private set
        var isScaleControlsEnabled = false; private set
        var isCompassEnabled = false; private set
        var isTiltGesturesEnabled = true; private set
        var isMyLocationButtonEnabled = false; private set
        var isRotateGesturesEnabled = true; private set

        fun setZoomControlsEnabled(enabled: Boolean) { isZoomControlsEnabled = enabled }
        fun setScaleControlsEnabled(enabled: Boolean) { isScaleControlsEnabled = enabled }
        fun setCompassEnabled(enabled: Boolean) { isCompassEnabled = enabled }
        fun setTiltGesturesEnabled(enabled: Boolean) { isTiltGesturesEnabled = enabled }
        fun setMyLocationButtonEnabled(enabled: Boolean) { isMyLocationButtonEnabled = enabled }
        fun setRotateGesturesEnabled(enabled: Boolean) { isRotateGesturesEnabled = enabled }
    }

    val uiSettings = UiSettings()
    val markers = ArrayList<Marker>()
    var mapType = MAP_TYPE_NORMAL; private set
    var isTrafficEnabled = false; private set
    /** the camera: the centre of the last bounds moved to, and those bounds */
    var cameraTarget: LatLng? = null; private set
    var cameraBounds: LatLngBounds? = null; private set
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapClickListener: OnMapClickListener? = null

    fun setTrafficEnabled(enabled: Boolean) { isTrafficEnabled = enabled }

    fun setMapType(type: Int) { mapType = type }

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraBounds = update.bounds
        cameraTarget = LatLng(
            (update.bounds.southwest.latitude + update.bounds.northeast.latitude) / 2,
            (update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2
        )
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
