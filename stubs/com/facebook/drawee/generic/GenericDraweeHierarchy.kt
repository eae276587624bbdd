// Stand-in for Fresco's GenericDraweeHierarchy (see RoundingParams.kt for why): only the rounding the app sets,
// applied to the owning view as a rounded outline clip.
package com.facebook.drawee.generic

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class GenericDraweeHierarchy(private val view: View) {
    fun setRoundingParams(params: RoundingParams?) {
        roundingParams = params
    }

    var roundingParams: RoundingParams? = null
        @JvmName("applyRoundingParams") set(value) {
            field = value
            val radius = value?.cornersRadius ?: 0f
            if (radius > 0f) {
                view.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, outline: Outline) {
                        outline.setRoundRect(0, 0, v.width, v.height, radius)
                    }
                }
                view.clipToOutline = true
            } else {
                view.outlineProvider = ViewOutlineProvider.BACKGROUND
                view.clipToOutline = false
            }
            view.invalidateOutline()
        }
}
