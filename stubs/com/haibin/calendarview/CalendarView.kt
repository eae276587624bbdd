// Stand-in for the haibin calendarview library (not served by the registry): only the members the app calls.
// Shows one month (or, collapsed, the week of the selected day) with a week starting on Sunday; a tap selects a day.
// The layout may name the month/week view classes with the app attrs month_view / week_view.
package com.haibin.calendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import java.util.Calendar as JavaCalendar

class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnCalendarSelectListener {
        fun onCalendarOutOfRange(calendar: Calendar?)
        fun onCalendarSelect(calendar: Calendar, isClick: Boolean)
    }

    fun interface OnMonthChangeListener {
        fun onMonthChange(year: Int, month: Int)
    }

    fun interface OnViewChangeListener {
        fun onViewChange(isMonthView: Boolean)
    }

    private val today = JavaCalendar.getInstance()
    val curYear: Int get() = today[JavaCalendar.YEAR]
    val curMonth: Int get() = today[JavaCalendar.MONTH] + 1
    val curDay: Int get() = today[JavaCalendar.DAY_OF_MONTH]

    private var shownYear = curYear
    private var shownMonth = curMonth
    internal var selected: Calendar? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null
    private var schemes: Map<String, Calendar> = emptyMap()
    private var selectListener: OnCalendarSelectListener? = null
    private var monthChangeListener: OnMonthChangeListener? = null
    private var viewChangeListener: OnViewChangeListener? = null
    private var monthViewClass: Class<*> = DefaultMonthView::class.java
    private var weekViewClass: Class<*>? = null
    private var monthView: BaseView? = null
    private var weekView: BaseView? = null
    internal var isMonthMode = true
        private set

    init {
        if (attrs != null) {
            className(attrs, "month_view")?.let { monthViewClass = it }
            weekViewClass = className(attrs, "week_view")
        }
        selected = day(curYear, curMonth, curDay)
        showViews()
    }

    private fun className(attrs: AttributeSet, attr: String): Class<*>? {
        val id = context.resources.getIdentifier(attr, "attr", context.packageName)
        if (id == 0) return null
        val a = context.obtainStyledAttributes(attrs, intArrayOf(id))
        val name = a.getString(0)
        a.recycle()
        return name?.let { Class.forName(it) }
    }

    private fun newView(cls: Class<*>): BaseView =
        (cls.getConstructor(Context::class.java).newInstance(context) as BaseView).also { it.owner = this }

    private fun showViews() {
        removeAllViews()
        monthView = newView(monthViewClass)
        weekView = weekViewClass?.let { newView(it) }
        addView(if (isMonthMode || weekView == null) monthView else weekView)
        refreshItems()
    }

    private fun day(year: Int, month: Int, day: Int): Calendar {
        val c = Calendar()
        c.year = year; c.month = month; c.day = day
        val j = JavaCalendar.getInstance()
        j.clear(); j.set(year, month - 1, day)
        c.week = j[JavaCalendar.DAY_OF_WEEK] - 1
        c.isCurrentDay = year == curYear && month == curMonth && day == curDay
        c.isCurrentMonth = year == shownYear && month == shownMonth
        schemes[c.toString()]?.let { c.schemeColor = it.schemeColor; c.schemes = it.schemes }
        return c
    }

    private fun monthItems(): List<Calendar> {
        val j = JavaCalendar.getInstance()
        j.clear(); j.set(shownYear, shownMonth - 1, 1)
        j.add(JavaCalendar.DAY_OF_MONTH, -(j[JavaCalendar.DAY_OF_WEEK] - 1))
        val items = ArrayList<Calendar>()
        do {
            repeat(7) {
                items.add(day(j[JavaCalendar.YEAR], j[JavaCalendar.MONTH] + 1, j[JavaCalendar.DAY_OF_MONTH]))
                j.add(JavaCalendar.DAY_OF_MONTH, 1)
            }
        } while (j[JavaCalendar.MONTH] + 1 == shownMonth)
        return items
    }

    private fun refreshItems() {
        val items = monthItems()
        monthView?.items = items
        weekView?.items = selected?.let { s -> items.indexOf(s).takeIf { it >= 0 }?.let { items.subList(it / 7 * 7, it / 7 * 7 + 7) } }
            ?: items.take(7)
        monthView?.requestLayout(); monthView?.invalidate()
        weekView?.requestLayout(); weekView?.invalidate()
    }

    private fun inRange(c: Calendar): Boolean =
        (minDate == null || c.toString() >= minDate.toString()) && (maxDate == null || c.toString() <= maxDate.toString())

    internal fun onDayClicked(calendar: Calendar) {
        if (!inRange(calendar)) {
            selectListener?.onCalendarOutOfRange(calendar)
            return
        }
        if (calendar.year != shownYear || calendar.month != shownMonth) {
            showMonth(calendar.year, calendar.month)
        }
        selected = day(calendar.year, calendar.month, calendar.day)
        refreshItems()
        selectListener?.onCalendarSelect(selected!!, true)
    }

    private fun showMonth(year: Int, month: Int) {
        val changed = year != shownYear || month != shownMonth
        shownYear = year; shownMonth = month
        if (changed) monthChangeListener?.onMonthChange(year, month)
    }

    /** Moves by whole months; the new month selects today if it holds today, else its first day. */
    private fun moveMonth(delta: Int) {
        // The move is not bounded by setRange, while the library's month pager only spans the
        // months inside that range.
        val j = JavaCalendar.getInstance()
        j.clear(); j.set(shownYear, shownMonth - 1 + delta, 1)
        val year = j[JavaCalendar.YEAR]
        val month = j[JavaCalendar.MONTH] + 1
        showMonth(year, month)
        selected = if (year == curYear && month == curMonth) day(year, month, curDay) else day(year, month, 1)
        refreshItems()
        selectListener?.onCalendarSelect(selected!!, false)
    }

    /**
     * smoothScroll is ignored and the month changes at once, while the library animates its month
     * pager when it is true.
     */
    fun scrollToPre(smoothScroll: Boolean) = moveMonth(-1)

    fun scrollToNext(smoothScroll: Boolean) = moveMonth(1)

    /**
     * smoothScroll is ignored here as well, whereas the library can animate the scroll to the
     * target month.
     */
    fun scrollToCalendar(year: Int, month: Int, day: Int, smoothScroll: Boolean, invokeListener: Boolean) {
        showMonth(year, month)
        selected = day(year, month, day)
        refreshItems()
        if (invokeListener) selectListener?.onCalendarSelect(selected!!, false)
    }

    fun setOnCalendarSelectListener(listener: OnCalendarSelectListener?) {
        selectListener = listener
    }

    fun setOnMonthChangeListener(listener: OnMonthChangeListener?) {
        monthChangeListener = listener
    }

    fun setOnViewChangeListener(listener: OnViewChangeListener?) {
        viewChangeListener = listener
    }

    /** Keys are Calendar.toString() (yyyyMMdd). */
    fun setSchemeDate(schemeDates: Map<String, Calendar>?) {
        schemes = schemeDates ?: emptyMap()
        refreshItems()
    }

    fun setMonthView(cls: Class<*>) {
        monthViewClass = cls
        showViews()
    }

    fun setRange(minYear: Int, minMonth: Int, minDay: Int, maxYear: Int, maxMonth: Int, maxDay: Int) {
        minDate = day(minYear, minMonth, minDay)
        maxDate = day(maxYear, maxMonth, maxDay)
        refreshItems()
    }

    fun update() = refreshItems()

    /** Called by CalendarLayout when it opens (month) or closes (week). */
    internal fun setMonthMode(month: Boolean) {
        if (month == isMonthMode) return
        isMonthMode = month
        showViews()
        viewChangeListener?.onViewChange(month)
    }
}
