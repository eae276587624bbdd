// Stand-in for the AMap SDK (not served by the registry): only the members the app calls.
package com.amap.api.maps.model

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {

    class Builder {
        private var south = Double.NaN
        private var north = Double.NaN
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = if (south.isNaN()) point.latitude else minOf(south, point.latitude)
            north = if (north.isNaN()) point.latitude else maxOf(north, point.latitude)
            west = if (west.isNaN()) point.longitude else minOf(west, point.longitude)
            east = if (east.isNaN()) point.longitude else maxOf(east, point.longitude)
            return this
        }

        fun build(): LatLngBounds = LatLngBounds(LatLng(south, west), LatLng(north, east))
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
