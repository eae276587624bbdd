/*
 * Lists month calendars vertically, one CalendarView per month from a start day to an end day, all
 * sharing one selection. rebuild computes the range, then adds a header and a ScrollView of month
 * items; on the time scale it scrolls after layout to the month tagged as selected. The range and
 * selection sit in the companion so the nested month view, which has no outer instance, can read
 * them while drawing. setTimeScale and rangeDays take effect only on the next rebuild.
 */
package com.brasaza.gaia.appointment.widget.calendar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.MonthView
import com.brasaza.gaia.R
import unnamed.CalendarUtils

class CalendarListView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Each instance overwrites these on rebuild, so the last one rebuilt sets what all views draw.
     */
    companion object {
        // 所有实例之间共享此变量
        private var startCalendar = Calendar()
        private var endCalendar = Calendar()
        private var selectedCalendar: Calendar? = null
    }

    private var timeScale: Boolean = false
    var rangeDays: Int = 90
    var onCalendarSelect: ((Calendar) -> Unit)? = null
    private val calendarViews = ArrayList<CalendarView>()

    /**
     * initCalendars must come first, because building and binding months read the new range;
     * clearing calendarViews drops old months from selection redraws.
     */
    fun rebuild() {
        orientation = VERTICAL
        calendarViews.clear()
        removeAllViews()
        initCalendars()
        populateMonths(context)
    }

    private fun populateMonths(context: Context) {
        addView(
            LayoutInflater.from(context).inflate(R.layout.view_list_calendar_head, null)
        )
        val parentView = ScrollView(context)
        parentView.overScrollMode = View.OVER_SCROLL_NEVER
        parentView.isVerticalScrollBarEnabled = false
        val container = LinearLayout(context)
        val months = buildMonths()
        for (month in months) {
            container.orientation = VERTICAL
            val monthView = LayoutInflater.from(context).inflate(R.layout.item_calendar, null)
            // Only the month number is compared; the tag marks the item where ScrollToCurrentMonth
            // stops.
            if (month.month == selectedCalendar?.month) {
                monthView.tag = "tag"
            }
            bindMonthView(monthView, month)
            container.addView(monthView)
        }
        // Posted so it runs after layout, when the item heights used for the scroll offset are
        // known.
        if (timeScale) parentView.post(ScrollToCurrentMonth(container, parentView))
        parentView.addView(container)
        addView(parentView)
    }

    private fun initCalendars() {
        startCalendar = if (timeScale) CalendarUtils.eightyNineDaysAgo() else CalendarUtils.today()
        endCalendar = CalendarUtils.addDays(rangeDays)
        selectedCalendar = CalendarUtils.today()
    }

    /**
     * 起止日期之间的月日历
     */
    private fun buildMonths(): ArrayList<Calendar> {
        val months = ArrayList<Calendar>()
        // 获取Java 日历对象
        val calendar = java.util.Calendar.getInstance()
        // Begins the walk at the month of the range start.
        if (timeScale) calendar.add(java.util.Calendar.DAY_OF_MONTH, -90)
        var next = true
        while (next) {
            // java.util.Calendar counts months from zero and the library Calendar from one, hence
            // the +1.
            val looperIsStartMonth = calendar[java.util.Calendar.YEAR] == startCalendar.year &&
                    calendar[java.util.Calendar.MONTH] + 1 == startCalendar.month
            val looperIsEndMonth = calendar[java.util.Calendar.YEAR] == endCalendar.year &&
                    calendar[java.util.Calendar.MONTH] + 1 == endCalendar.month
            // 向列表中添加月
            when {
                // 开始月
                looperIsStartMonth -> {
                    months.add(startCalendar)
                    // If start and end share a month, the loop ends at once; a start in month M
                    // and an end in M+2 yields startCalendar, a converted M+1, then endCalendar.
                    next = startCalendar.year != endCalendar.year || startCalendar.month != endCalendar.month
                }
                !looperIsEndMonth -> {
                    months.add(with(CalendarUtils) { calendar.toViewCalendar() })
                }
                else -> {
                    months.add(endCalendar)
                    next = false
                }
            }
            //向后增加一个月
            calendar.add(java.util.Calendar.MONTH, 1)
        }
        return months
    }

    @SuppressLint("SetTextI18n")
    private fun bindMonthView(view: View, calendar: Calendar) {
        val calendarView = view.findViewById<CalendarView>(R.id.calendarView)
        calendarViews.add(calendarView)
        // Each item holds a full CalendarView limited to the whole range and scrolled to its own
        // month, drawn by GaiaListMonthView, which the library creates from the class.
        calendarView.setMonthView(GaiaListMonthView::class.java)
        calendarView.setRange(
            startCalendar.year, startCalendar.month, startCalendar.day,
            endCalendar.year, endCalendar.month, endCalendar.day
        )
        calendarView.scrollToCalendar(calendar.year, calendar.month, calendar.day, false, false)

        val tv = view.findViewById<TextView>(R.id.tv_title)
        tv.text = "${calendar.year}年${calendar.month}月"

        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar?) {
                // 超出范围回调
            }

            // Stores the pick as the shared selection and redraws every month so the old circle
            // disappears, then forwards the pick to onCalendarSelect.
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                selectedCalendar = calendar
                calendarViews.forEach {
                    it.update()
                }
                onCalendarSelect?.invoke(calendar)
            }
        })
    }

    fun setTimeScale(scale: Boolean) {
        timeScale = scale
    }

    class GaiaListMonthView(context: Context) : MonthView(context) {

        public override fun onDrawText(
            canvas: Canvas, calendar: Calendar, startX: Int, startY: Int, hasScheme: Boolean, isSelected: Boolean
        ) {
            // Selection is read from the shared companion field rather than isSelected, so only
            // one day across all months is highlighted.
            val selected = calendar == selectedCalendar
            // Bounds are checked by comparing the toString forms as strings; days outside them
            // fall to the other-month paint.
            val inRange = calendar.toString() >= startCalendar.toString() && calendar.toString() <= endCalendar.toString()
            val centerX = startX.toFloat() + mItemWidth.toFloat() / 2
            val centerY = startY.toFloat() + mItemHeight / 2f
            val baseLine = startY + mTextBaseLine
            val dayText = if (calendar.isCurrentDay) "今天" else "${calendar.day}"
            if (selected && inRange) {
                canvas.drawCircle(
                    centerX, centerY,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics),
                    mSelectedPaint
                )
            }
            val paint = when {
                inRange && selected -> mSelectTextPaint
                inRange && !selected -> mCurMonthTextPaint
                else -> mOtherMonthTextPaint
            }
            // The size is set on every draw because the paints are shared by all cells; a selected
            // today label is drawn at 12dp instead of 14dp.
            if (selected && calendar.isCurrentDay) {
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics)
            } else {
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics)
            }
            canvas.drawText(dayText, centerX, baseLine.toFloat(), paint)
        }

        init {
            // Shadow layers on shapes such as the selection circle are not drawn under hardware
            // acceleration on older Android, hence the software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            mSelectedPaint.apply {
                style = Paint.Style.FILL
                // The shadow blurs 4dp and falls 4dp below the circle, with no horizontal offset.
                setShadowLayer(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics),
                    0f,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics),
                    context.getColor(R.color.primary_c1_pct_30)
                )
            }
        }

        public override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {}

        /**
         * The highlight is drawn in onDrawText, so nothing is painted here.
         */
        public override fun onDrawSelected(
            canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean
        ): Boolean {
            return true
        }
    }
}
