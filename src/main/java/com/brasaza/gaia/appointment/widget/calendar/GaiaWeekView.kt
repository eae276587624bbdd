/*
 * Draws the day cells of a single-week row for the haibin calendar library, with the same
 * selection circle, scheme dot and day text as the month cell. Vertical positions use only
 * mItemHeight and mTextBaseLine because the hooks get no y offset for a week row. Text colour is
 * keyed to the month of the most recently selected day instead of the library's current-month
 * flag. onDrawSelected records that day and onDrawText reads it, so a selection change triggers a
 * second draw.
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
import com.haibin.calendarview.WeekView

import unnamed.CalendarUtils

class GaiaWeekView(context: Context) : WeekView(context) {

    private val currentCalendarLazy = lazy { CalendarUtils.today() }
    private val currentCalendar get() = currentCalendarLazy.value

    /**
     * Set by onDrawSelected. While it is null, no unselected day matches its month, so none gets
     * the current-month paint.
     */
    private var lastSelected: Calendar? = null

    private val schemePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true // 字体加粗
    }

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDrawSelected(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        hasScheme: Boolean
    ): Boolean {
        // Redraw when the selection changes, since text colours depend on the selected month
        if (calendar.toString() != lastSelected.toString()) {
            // While lastSelected is null, its toString() yields the text "null", so the first
            // selection differs from it and is recorded. After the redraw, the next pass sees
            // equal strings and does not invalidate again.
            lastSelected = calendar
            // Cells drawn earlier in this pass took their colour from the previous month; the
            // requested redraw paints them again with the new one.
            invalidate()
        }

        mSelectedPaint.apply {
            style = Paint.Style.FILL
        }
        val cx = x + mItemWidth / 2f
        // With mItemHeight=120 the circle centre is at 60 and the gradient spans 0 to 120.
        val cy = mItemHeight / 2f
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
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                context.resources.displayMetrics
            ),
            mSelectedPaint
        )
        return true
    }

    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int) {
        val cx = x + mItemWidth / 2f
        val cy =
            (mItemHeight / 2f + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context.resources.displayMetrics
            ))
        schemePaint.color = calendar.schemeColor
        schemePaint.style = Paint.Style.FILL
        canvas.drawCircle(
            cx,
            cy,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                context.resources.displayMetrics
            ),
            schemePaint
        )
    }

    override fun onDrawText(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        val cx = x + mItemWidth / 2f
        val cy = mTextBaseLine
        val textWithoutPadding = if (calendar.isCurrentDay) {
            "今天"
        } else {
            calendar.day.toString()
        }
        // A string comparison, as in the month cell, so the order is the lexical order of the date
        // strings.
        val isTodayOrLater = (calendar.toString() >= currentCalendar.toString())
        val textPaint = if (isSelected) {
            mSelectTextPaint
        } else {
            if (calendar.month == lastSelected?.month && isTodayOrLater) mCurMonthTextPaint else mOtherMonthTextPaint
        }
        // Set on every call because the library's paints are shared by all cells; otherwise the
        // 12dp size for a selected today would stay for later cells.
        if (isSelected && calendar.isCurrentDay) {
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                context.resources.displayMetrics
            )
        } else {
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                14f,
                context.resources.displayMetrics
            )
        }
        canvas.drawText(
            textWithoutPadding,
            cx,
            cy,
            textPaint
        )
    }
}
