// Stand-in for the AMap SDK (not served by the registry; a map renderer): only the members the app calls.
package com.amap.api.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
