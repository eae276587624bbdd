/*
 * Abstract base for painters that draw onto a canvas, with subclasses supplying draw. The init
 * block prepares an anti-aliased, fully transparent mask paint that composites with DST_ATOP, and
 * an anti-aliased border paint. Both paints are private, so subclasses cannot reach them.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

abstract class MaskPainter {

    private var clearColor: Int = Color.argb(0, 0, 0, 0)//全透明
    private var borderColor: Int = Color.parseColor("#AA999999")//边框颜色
    private var cornerRadius = 30f
    private var maskPaint = Paint()//遮罩paint 使用清除 画笔
    private val borderPaint: Paint

    init {
        maskPaint.color = clearColor
        maskPaint.isAntiAlias = true
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)

        borderPaint = Paint()
        borderPaint.isAntiAlias = true
        borderPaint.color = borderColor
    }

    abstract fun draw(canvas: Canvas)
}
