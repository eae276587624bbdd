/*
 * Builds the date-time wheels of a WheelDialog and reports the pick as strings. The range bounds,
 * selection, labels and layout flags are plain fields set by the setters, and makeCenterView reads
 * them to build NumberPicker wheels. The year and month listeners rebuild the lower wheels through
 * refreshMonthAndDay, and onSubmit hands the stored selection to the listener. Later setter calls
 * do not touch wheels already built, except the month and day wheels on their next refresh.
 */
package unnamed

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.util.Calendar

/**
 * Wheel dialog that picks year, month and day, plus hour and minute when [timeMode] is
 * [HOUR_24] ([NONE] = date only: hour and minute are handed back as "").
 */
class DateTimeWheelDialog(activity: Activity, private val timeMode: Int) : WheelDialog(activity) {

    interface OnDateTimePickedListener {
        fun onDateTimePicked(year: String, month: String, day: String, hour: String, minute: String)
    }

    /**
     * Defaults: a range from 1 January ten years back to 31 December ten years ahead, with the
     * selection on the current date and time.
     */
    private val today = Calendar.getInstance()
    private var startYear = today.get(Calendar.YEAR) - 10
    private var startMonth = 1
    private var startDay = 1
    private var endYear = today.get(Calendar.YEAR) + 10
    private var endMonth = 12
    private var endDay = 31

    private var year = today.get(Calendar.YEAR)
    private var month = today.get(Calendar.MONTH) + 1
    private var day = today.get(Calendar.DAY_OF_MONTH)
    private var hour = today.get(Calendar.HOUR_OF_DAY)
    private var minute = today.get(Calendar.MINUTE)

    private var useWeight = true
    private var autoReset = true
    private var labelTextColor = 0xFF000000.toInt()
    private var labels = arrayOf("年", "月", "日", "时", "分")
    private var onPickListener: OnDateTimePickedListener? = null

    private var yearWheel: NumberPicker? = null
    private var monthWheel: NumberPicker? = null
    private var dayWheel: NumberPicker? = null

    /**
     * Any timeMode other than HOUR_24, not only NONE, gives a date-only dialog.
     */
    private val hasTime get() = timeMode == HOUR_24

    fun setUseWeight(useWeight: Boolean) { this.useWeight = useWeight }
    fun setAutoReset(autoReset: Boolean) { this.autoReset = autoReset }
    fun setLabelTextColor(color: Int) { labelTextColor = color }

    /** Texts shown after the year, month, day, hour and minute wheels. */
    fun setLabels(year: String, month: String, day: String, hour: String, minute: String) {
        labels = arrayOf(year, month, day, hour, minute)
    }

    fun setDateRangeStart(year: Int, month: Int, day: Int) {
        startYear = year; startMonth = month; startDay = day
    }

    fun setDateRangeEnd(year: Int, month: Int, day: Int) {
        endYear = year; endMonth = month; endDay = day
    }

    fun setSelectedItem(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        this.year = year; this.month = month; this.day = day
        this.hour = hour; this.minute = minute
    }

    fun setOnPickListener(listener: OnDateTimePickedListener) { onPickListener = listener }

    private fun minMonth(y: Int) = if (y == startYear) startMonth else 1
    private fun maxMonth(y: Int) = if (y == endYear) endMonth else 12
    private fun minDay(y: Int, m: Int) = if (y == startYear && m == startMonth) startDay else 1
    /**
     * Returns the days in the month, capped by endDay only in the end month; with an end of
     * 2021-02-31, February 2021 still ends at 28.
     */
    private fun maxDay(y: Int, m: Int): Int {
        val days = Calendar.getInstance().apply { clear(); set(y, m - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
        return if (y == endYear && m == endMonth) minOf(endDay, days) else days
    }

    /** Keeps the selection inside the range; with auto reset a changed upper wheel resets the lower ones. */
    private fun clampSelection() {
        // maxOf keeps each range non-empty, so a start after the end collapses the range to the
        // start. Example: with a start of 2020-03-10, a selection of 2020-01-05 becomes
        // 2020-03-10, with the month raised to 3 and then the day to 10.
        year = year.coerceIn(startYear, maxOf(startYear, endYear))
        month = month.coerceIn(minMonth(year), maxOf(minMonth(year), maxMonth(year)))
        // Runs after the month clamp because the day bounds depend on the final month; 2024-02-29
        // moved to 2023 becomes the 28th.
        day = day.coerceIn(minDay(year, month), maxOf(minDay(year, month), maxDay(year, month)))
        hour = hour.coerceIn(0, 23)
        minute = minute.coerceIn(0, 59)
    }

    private fun NumberPicker.setRange(min: Int, max: Int, current: Int) {
        // displayedValues must be cleared before the range shrinks
        displayedValues = null
        minValue = min
        maxValue = maxOf(min, max)
        value = current
        setFormatter { String.format("%02d", it) }
    }

    private fun refreshMonthAndDay() {
        // Clamping first keeps the values inside the new ranges the wheels are given.
        clampSelection()
        monthWheel?.setRange(minMonth(year), maxMonth(year), month)
        dayWheel?.setRange(minDay(year, month), maxDay(year, month), day)
    }

    override fun makeCenterView(): View = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        // Clamps before any wheel is made, so initial values set by setSelectedItem lie within the
        // range.
        clampSelection()
        fun addWheel(wheel: NumberPicker, label: String) {
            // With useWeight, each wheel takes an equal share of the width; without it, each wraps
            // its content. An empty label adds no label view.
            val params = if (useWeight) LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            else LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(wheel, params)
            if (label.isNotEmpty()) addView(makeLabel(label, labelTextColor))
        }

        val yw = makeWheel().apply {
            minValue = startYear
            maxValue = maxOf(startYear, endYear)
            value = year
            setOnValueChangedListener { _, _, newVal ->
                year = newVal
                // With auto reset, a new year moves the month and day to the first allowed values;
                // without it, they stay and are only clamped.
                if (autoReset) { month = minMonth(year); day = minDay(year, month) }
                refreshMonthAndDay()
            }
        }
        val mw = makeWheel().apply {
            setRange(minMonth(year), maxMonth(year), month)
            setOnValueChangedListener { _, _, newVal ->
                month = newVal
                if (autoReset) day = minDay(year, month)
                refreshMonthAndDay()
            }
        }
        val dw = makeWheel().apply {
            setRange(minDay(year, month), maxDay(year, month), day)
            setOnValueChangedListener { _, _, newVal -> day = newVal }
        }
        // Kept so refreshMonthAndDay can rebuild these wheels from the listeners.
        yearWheel = yw; monthWheel = mw; dayWheel = dw
        addWheel(yw, labels[0])
        addWheel(mw, labels[1])
        addWheel(dw, labels[2])
        if (hasTime) {
            addWheel(makeWheel().apply {
                setRange(0, 23, hour)
                setOnValueChangedListener { _, _, newVal -> hour = newVal }
            }, labels[3])
            addWheel(makeWheel().apply {
                setRange(0, 59, minute)
                setOnValueChangedListener { _, _, newVal -> minute = newVal }
            }, labels[4])
        }
    }

    override fun onSubmit() {
        // The year is unpadded and the rest use two digits, as in 2024, "03", "07", "09", "05";
        // hour and minute are "" when there is no time.
        onPickListener?.onDateTimePicked(
            year.toString(),
            String.format("%02d", month),
            String.format("%02d", day),
            if (hasTime) String.format("%02d", hour) else "",
            if (hasTime) String.format("%02d", minute) else ""
        )
    }

    companion object {
        const val NONE = -1
        const val HOUR_24 = 3
    }
}
