// Stand-in for the AMap SDK (not served by the registry): only the members the app calls.
package com.amap.api.maps.model.animation

import android.view.animation.Interpolator

abstract class Animation {
    var interpolator: Interpolator? = null
    var duration: Long = 250
    var fillMode: Int = 0
        private set

    @JvmName("setFillModeValue")
    fun setFillMode(mode: Int) {
        fillMode = mode
    }
}

class ScaleAnimation(val fromX: Float, val toX: Float, val fromY: Float, val toY: Float) : Animation()
