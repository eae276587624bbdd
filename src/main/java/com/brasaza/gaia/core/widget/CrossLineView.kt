/*
 * A view that paints a white background and a 1-pixel horizontal line across its vertical middle,
 * inset 12dp from both sides.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class CrossLineView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val padding: Float by lazy {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, resources.displayMetrics)
        // The inset is truncated to whole pixels; for example, 12dp at density 2.625 gives 31.5,
        // which becomes 31.
        padding.toInt().toFloat()
    }

    /**
     * The paint is created once, on first draw, and reused on every later draw.
     */
    private val paint: Paint by lazy {
        val paint = Paint()
        paint.color = Color.parseColor("#E8EAF0")
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.strokeWidth = 1f
        paint
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas?.drawColor(Color.WHITE)
        canvas?.drawLine(padding, height / 2f, width - padding, height / 2f, paint)
    }
}
