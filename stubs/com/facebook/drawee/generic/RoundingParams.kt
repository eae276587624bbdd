// Stand-in for Fresco's RoundingParams (Fresco is served, but its SimpleDraweeView needs Fresco.initialize, which
// the app never calls and which fails under Robolectric in SoLoader): only the members the app calls.
package com.facebook.drawee.generic

class RoundingParams private constructor(val cornersRadius: Float) {
    companion object {
        @JvmStatic
        fun fromCornersRadius(radius: Float): RoundingParams = RoundingParams(radius)
    }
}
