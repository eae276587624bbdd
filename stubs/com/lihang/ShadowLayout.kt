// Stand-in for lihang's ShadowLayout (not served by the registry): only the members the app calls. A FrameLayout
// that draws a soft shadow of the set colour around its children's area.
package com.lihang

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The radius and padding are fixed at 5dp and no XML shadow attributes are read, unlike the
     * library, which takes them from the layout.
     */
    private val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private var shadowColor = 0x2A000000

    init {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        val pad = radius.toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun setmShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.setShadowLayer(radius, 0f, 0f, shadowColor)
        canvas.drawRoundRect(radius, radius, width - radius, height - radius, radius, radius, paint)
        super.onDraw(canvas)
    }
}
