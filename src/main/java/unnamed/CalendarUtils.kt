/*
 * Converts between the calendar view library's Calendar, java.util.Calendar and Date, and builds
 * view calendars for today or for offsets from a day. Every conversion to a view calendar goes
 * through Date.toViewCalendar, which makes months 1-based.
 */
package unnamed

import com.haibin.calendarview.Calendar
import java.util.Date
import java.util.Calendar as JavaCalendar

object CalendarUtils {
  /** 今天 */
  fun today(): Calendar {
    return JavaCalendar.getInstance().toViewCalendar()
  }

  /** 89天前 */
  fun eightyNineDaysAgo(): Calendar {
    val calendar = JavaCalendar.getInstance()
    calendar.add(JavaCalendar.DAY_OF_MONTH, -89)
    return calendar.toViewCalendar()
  }

  /** 从 currentCalendar 起数 days 天，当天算第一天 */
  fun addDays(days: Int, currentCalendar: Calendar = today()): Calendar {
    val calendar: JavaCalendar = currentCalendar.toJavaCalendar()
    // Subtracting one counts the start day as the first. For example, addDays(3) from 10 May gives
    // 12 May, and days = 0 gives 9 May.
    calendar.add(JavaCalendar.DAY_OF_MONTH, days - 1)
    return calendar.toViewCalendar()
  }

  /** Calendar -> JavaCalendar */
  fun Calendar.toJavaCalendar(): JavaCalendar {
    val calendar = JavaCalendar.getInstance()
    // Only the date fields are set, so the current time of day is kept.
    calendar[year, month - 1] = day
    return calendar
  }

  /** JavaCalendar -> toViewCalendar */
  fun JavaCalendar.toViewCalendar(): Calendar {
    return time.toViewCalendar()
  }

  /** Date -> toViewCalendar */
  fun Date.toViewCalendar(): Calendar {
    val calendar = JavaCalendar.getInstance()
    calendar.time = this
    val viewCalendar = Calendar()
    viewCalendar.year = calendar[JavaCalendar.YEAR]
    viewCalendar.month = calendar[JavaCalendar.MONTH] + 1
    viewCalendar.day = calendar[JavaCalendar.DATE]
    // Sunday, with DAY_OF_WEEK 1, becomes 0, and Saturday becomes 6.
    viewCalendar.week = calendar[JavaCalendar.DAY_OF_WEEK] - 1
    return viewCalendar
  }

  // Facades for callers that pass the receiver as the first argument.
  @JvmName("toJavaCalendarOf")
  fun toJavaCalendar(calendar: Calendar): JavaCalendar = calendar.toJavaCalendar()

  fun toViewCalendarFromDate(date: Date): Calendar = date.toViewCalendar()
}
