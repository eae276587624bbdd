// Stand-in for the AMap SDK (not served by the registry): a marker kept by the map stand-in, with only the members
// the app calls. Starting its animation applies the animation's end scale at once (nothing is rendered).
package com.amap.api.maps.model

import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.ScaleAnimation

class Marker internal constructor(options: MarkerOptions) {
    var position: LatLng? = options.position
    var icon: BitmapDescriptor? = options.icon
    var title: String? = options.title
    var scaleX = 1f
        private set
    var scaleY = 1f
        private set
    private var animation: Animation? = null

    fun setAnimation(animation: Animation?) {
        this.animation = animation
    }

    fun startAnimation(): Boolean {
        val a = animation as? ScaleAnimation ?: return false
        scaleX = a.toX
        scaleY = a.toY
        return true
    }
}
