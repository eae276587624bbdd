/*
 * Draws each day cell of a month grid for the haibin calendar library. The selected day gets a
 * vertically shaded circle behind it, days with a scheme get a small dot below the centre, and
 * every day shows its number or, for today, a fixed label. The base class calls the three draw
 * hooks for each cell with the cell's top-left x and y, and all three centre on x + mItemWidth /
 * 2. Text colour depends on whether the day is in the shown month and not before today.
 */
package com.brasaza.gaia.appointment.widget.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.TypedValue
import android.view.View

import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView

import unnamed.CalendarUtils

class GaiaMonthView(context: Context) : MonthView(context) {

    /**
     * Shared by every scheme dot; its colour is reset from each day's schemeColor before drawing.
     */
    private val schemePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    /**
     * Today is read on first use and then kept for the life of the view.
     */
    private val currentCalendarLazy = lazy { CalendarUtils.today() }
    private val currentCalendar get() = currentCalendarLazy.value

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDrawSelected(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        y: Int,
        hasScheme: Boolean
    ): Boolean {
        mSelectedPaint.apply {
            style = Paint.Style.FILL
        }
        // Cell centre: with x=0, y=240, mItemWidth=100 and mItemHeight=120 it is (50, 300), and
        // the gradient below runs from 240 to 360, the cell's full height, behind a 16dp circle.
        val cx = x + mItemWidth / 2f
        val cy = y + mItemHeight / 2f
        val gradient = LinearGradient(
            cx,
            cy - mItemHeight / 2f,
            cx,
            cy + mItemHeight / 2f,
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#D9E7FF"),
            Shader.TileMode.CLAMP
        )
        mSelectedPaint.shader = gradient
        canvas.drawCircle(
            cx,
            cy,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics),
            mSelectedPaint
        )
        return true
    }

    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {
        val cx = x + mItemWidth / 2f
        val cy = y + mItemHeight / 2f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, context.resources.displayMetrics)
        schemePaint.color = calendar.schemeColor
        schemePaint.style = Paint.Style.FILL
        canvas.drawCircle(
            cx,
            cy,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics),
            schemePaint
        )
    }

    override fun onDrawText(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        y: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        val cx = x + mItemWidth / 2f
        val cy = y + mTextBaseLine
        val textWithoutPadding = if (calendar.isCurrentDay) {
            "今天"
        } else {
            calendar.day.toString()
        }
        // Compares the two dates by their string forms, so the result follows the lexical order of
        // those strings.
        val isTodayOrLater = (calendar.toString() >= currentCalendar.toString())
        // Only days of the current month from today on use the current-month paint
        val textPaint = if (isSelected) {
            mSelectTextPaint
        } else {
            if (calendar.isCurrentMonth && isTodayOrLater) mCurMonthTextPaint else mOtherMonthTextPaint
        }
        // The size is set on every call because these paints are shared across cells; without the
        // else branch, the 12dp size set for a selected today would carry over to later cells.
        if (isSelected && calendar.isCurrentDay) {
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics)
        } else {
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics)
        }
        canvas.drawText(
            textWithoutPadding,
            cx,
            cy,
            textPaint
        )
    }
}
