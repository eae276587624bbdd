/*
 * Turns the wheels' item positions into calendar values and back. Positions are offsets from a
 * floor that depends on the wheels above, so every getter first walks up through the atMin checks.
 * The init block sets the wheels top-down for the same reason: each offset it computes reads the
 * wheels already placed.
 */
package unnamed

import android.view.View
import com.brasaza.gaia.R
import com.jzxiang.pickerview.wheel.WheelView
import java.util.Calendar

/**
 * Reads the date shown by the five wheels of a layout (ids year, month, day, hour, minute).
 * Each wheel's item 0 is the earliest value allowed by [PickerConfig.minTimestamp]: years count
 * from the minimum year, and months, days, hours and minutes start at the minimum only while all
 * wheels above them sit on their minimum. The wheels start on [PickerConfig.currentTimestamp].
 */
class DatePickerModel(view: View?, private val config: PickerConfig) {

    private val yearWheel = view?.findViewById<WheelView>(R.id.year)
    private val monthWheel = view?.findViewById<WheelView>(R.id.month)
    private val dayWheel = view?.findViewById<WheelView>(R.id.day)
    private val hourWheel = view?.findViewById<WheelView>(R.id.hour)
    private val minuteWheel = view?.findViewById<WheelView>(R.id.minute)

    private val min get() = config.minTimestamp

    init {
        val current = config.currentTimestamp
        // Example: a minimum of 2023-05-20 10:30 and a current value of 2023-06-03 08:00 give year
        // 0, month 1 (floor 5, since the year is at its minimum), day 2 (floor 1, since 6 is not
        // 5), hour 8 and minute 0.
        yearWheel?.currentItem = (current.year - min.year).coerceAtLeast(0)
        monthWheel?.currentItem = (current.month - minMonth()).coerceAtLeast(0)
        dayWheel?.currentItem = (current.day - minDay()).coerceAtLeast(0)
        hourWheel?.currentItem = (current.hour - minHour()).coerceAtLeast(0)
        minuteWheel?.currentItem = (current.minute - minMinute()).coerceAtLeast(0)
    }

    /**
     * A missing wheel counts as position 0, that is, its minimum.
     */
    private fun item(wheel: WheelView?) = wheel?.currentItem ?: 0

    private fun atMinYear() = selectedYear() == min.year
    private fun atMinMonth() = atMinYear() && selectedMonth() == min.month
    private fun atMinDay() = atMinMonth() && selectedDay() == min.day
    private fun atMinHour() = atMinDay() && selectedHour() == min.hour

    private fun minMonth() = if (atMinYear()) min.month else 1
    private fun minDay() = if (atMinMonth()) min.day else 1
    private fun minHour() = if (atMinDay()) min.hour else 0
    private fun minMinute() = if (atMinHour()) min.minute else 0

    fun selectedYear(): Int = min.year + item(yearWheel)

    fun selectedMonth(): Int = (minMonth() + item(monthWheel)).coerceAtMost(12)

    fun selectedDay(): Int {
        // Calendar months are 0-based, hence the -1. A day position past the month's end is
        // capped, so 31 in February 2024 becomes 29.
        val days = Calendar.getInstance().apply { clear(); set(selectedYear(), selectedMonth() - 1, 1) }
            .getActualMaximum(Calendar.DAY_OF_MONTH)
        return (minDay() + item(dayWheel)).coerceAtMost(days)
    }

    fun selectedHour(): Int = (minHour() + item(hourWheel)).coerceAtMost(23)

    fun selectedMinute(): Int = (minMinute() + item(minuteWheel)).coerceAtMost(59)
}
