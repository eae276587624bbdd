// Stand-in for the haibin calendarview library (not served by the registry): the drawing base shared by MonthView
// and WeekView, with the fields and hooks the app's subclasses use. Draws a grid of day cells, 7 per row.
package com.haibin.calendarview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

abstract class BaseView(context: Context) : View(context) {
    protected val mCurMonthTextPaint = textPaint(0xFF111111.toInt())
    protected val mOtherMonthTextPaint = textPaint(0xFFBBBBBB.toInt())
    protected val mSelectTextPaint = textPaint(0xFF1F5FE0.toInt())
    protected val mSelectedPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL; color = 0x331F5FE0 }
    protected var mItemWidth = 0
    protected var mItemHeight = dp(56f).toInt()
    protected var mTextBaseLine = 0f

    internal var items: List<Calendar> = emptyList()
    internal var owner: CalendarView? = null

    private fun textPaint(c: Int) = Paint().apply {
        isAntiAlias = true; textAlign = Paint.Align.CENTER; color = c; textSize = dp(14f)
    }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.resources.displayMetrics)

    private val rows get() = (items.size + 6) / 7

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, mItemHeight * rows)
    }

    override fun onDraw(canvas: Canvas) {
        mItemWidth = width / 7
        val fm = mCurMonthTextPaint.fontMetrics
        mTextBaseLine = mItemHeight / 2f - fm.descent + (fm.bottom - fm.top) / 2
        val selected = owner?.selected
        items.forEachIndexed { i, calendar ->
            val x = (i % 7) * mItemWidth
            val y = (i / 7) * mItemHeight
            val hasScheme = calendar.hasScheme()
            val isSelected = calendar == selected
            if (isSelected) drawSelected(canvas, calendar, x, y, hasScheme)
            // The boolean returned by drawSelected is ignored, so the scheme is drawn on every
            // scheme day; the library skips onDrawScheme on a selected day whose onDrawSelected
            // returned false.
            if (hasScheme) drawScheme(canvas, calendar, x, y)
            drawText(canvas, calendar, x, y, hasScheme, isSelected)
        }
    }

    internal abstract fun drawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean
    internal abstract fun drawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int)
    internal abstract fun drawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any ACTION_UP inside the grid picks a day, even after a drag; the library selects only
        // when the finger moved no more than its touch slop.
        if (event.action == MotionEvent.ACTION_UP && mItemWidth > 0) {
            val index = (event.y.toInt() / mItemHeight) * 7 + (event.x.toInt() / mItemWidth).coerceIn(0, 6)
            items.getOrNull(index)?.let { owner?.onDayClicked(it) }
        }
        return true
    }
}

abstract class MonthView(context: Context) : BaseView(context) {
    protected abstract fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean
    protected abstract fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int)
    protected abstract fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun drawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean) =
        onDrawSelected(canvas, calendar, x, y, hasScheme)
    override fun drawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) = onDrawScheme(canvas, calendar, x, y)
    override fun drawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) =
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected)
}

/** One row: the week holding the selected day; the hooks get no y. */
abstract class WeekView(context: Context) : BaseView(context) {
    protected abstract fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, hasScheme: Boolean): Boolean
    protected abstract fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int)
    protected abstract fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun drawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean) =
        onDrawSelected(canvas, calendar, x, hasScheme)
    override fun drawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) = onDrawScheme(canvas, calendar, x)
    override fun drawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) =
        onDrawText(canvas, calendar, x, hasScheme, isSelected)
}

/** Used when the layout names no month view. */
internal class DefaultMonthView(context: Context) : MonthView(context) {
    override fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean {
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, minOf(mItemWidth, mItemHeight) / 2f - 4, mSelectedPaint)
        return true
    }

    /**
     * Empty, so scheme days get no mark here, unlike the library's default month view, which draws
     * one.
     */
    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {}

    override fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
        val paint = when {
            isSelected -> mSelectTextPaint
            calendar.isCurrentMonth -> mCurMonthTextPaint
            else -> mOtherMonthTextPaint
        }
        canvas.drawText(calendar.day.toString(), x + mItemWidth / 2f, y + mTextBaseLine, paint)
    }
}
