/*
 * Formats and parses dates with SimpleDateFormat patterns in the default locale and time zone.
 * Failed parses are logged under the tag "date" and return null instead of throwing. Strings of
 * the form yyyy-MM-dd'T'HH:mm:ssZ are the default input and are rewritten into dotted display
 * forms. Compact yyyyMMdd numbers can be converted into that same ISO form. The file also names
 * the weekday and checks whether a date falls on the current calendar day. Each call builds a new
 * formatter, so no formatter instance is shared.
 */
package unnamed

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to index 0 and Saturday (7) maps
     * to 6.
     */
    private val WEEK_NAMES = arrayOf(
        "周日",
        "周一",
        "周二",
        "周三",
        "周四",
        "周五",
        "周六"
    )

    /**
     * 对日期进行格式化
     * @param format String
     * @return String
     */
    fun Date.formatDate(format: String): String {
        return newFormatter(format).format(this)
    }

    /**
     * 对字符串转化日期
     * @param format String
     * @return Date
     */
    fun String.parseDate(format: String): Date? {
        // Any exception, including a ParseException for text that does not match the pattern, is
        // logged and becomes null.
        return runCatching { newFormatter(format).parse(this) }
            .onFailure { Log.e("date", "${it.message}") }
            .getOrNull()
    }

    /**
     * 返回"yyyy.MM.dd HH:mm:ss"格式时间，传进来时间格式必须是"yyyy-MM-dd'T'HH:mm:ssZ"
     * @return String
     */
    fun String.isoToDisplayDateTime(): String? {
        return runCatching {
            // Z parses a numeric offset such as +0800. In a UTC+8 default zone,
            // "2019-10-09T08:30:00+0800" becomes "2019.10.09 08:30:00"; in other zones the output
            // is shifted to local time.
            val newDate = newFormatter("yyyy-MM-dd'T'HH:mm:ssZ").parse(this)
            newDate.formatDate("yyyy.MM.dd HH:mm:ss")
        }.onFailure { Log.e("date", "${it.message}") }.getOrNull()
    }

    /**
     * 自定义输出格式时间
     * @param format String
     * @receiver String
     * @return String
     */
    fun String.isoToFormattedDate(format: String): String? {
        return runCatching {
            val newDate = newFormatter("yyyy-MM-dd'T'HH:mm:ssZ").parse(this)
            newDate.formatDate(format)
        }
            .onFailure { Log.e("date", "${it.message}") }
            .getOrNull()
    }

    /**
     * 自定义输入、输出格式时间
     * @receiver String          待转时间
     * @param from String        from为输入格式
     * @param to String          to为输出格式
     * @return String            返回转换值
     */
    fun String.convertDateFormat(
        from: String = "yyyy-MM-dd'T'HH:mm:ssZ",
        to: String
    ): String? {
        // A null from parseDate propagates, so input that does not match from yields null rather
        // than an exception.
        return parseDate(from)?.formatDate(to)
    }

    /**
     * 开始时间到结束时间时间格式化
     * @return String
     */
    fun buildDateRange(startDate: String?, endDate: String?): String {
        // Example in a UTC+8 zone: start "2019-10-09T08:30:00+0800" and end
        // "2019-10-09T10:00:00+0800" give "2019.10.09 08:30-10:00". A null or unparseable side
        // becomes empty, so when both fail the result is just "-".
        val startString = startDate?.convertDateFormat(to = "yyyy.MM.dd HH:mm") ?: ""
        val toString = endDate?.convertDateFormat(to = "HH:mm") ?: ""
        return "$startString-$toString"
    }

    /**
     * 日期类型时间转化
     * @receiver String?
     * @return String
     */
    fun String?.toDateTimeText(): String {
        // Null or unparseable input gives an empty string here, whereas toDateText returns null in
        // the same cases.
        return this?.convertDateFormat(to = "yyyy.MM.dd HH:mm:ss") ?: ""
    }

    /**
     * 日期类型转date
     * @receiver String?
     * @return String?
     */
    fun String?.toDateText(): String? {
        return this?.convertDateFormat(to = "yyyy.MM.dd")
    }

    /**
     * 20191009  转换成正常的日期格式
     * @receiver String
     * @return Date?
     */
    fun String.numberToDate(): Date? {
        // Example: "20191009" parses to midnight of 9 October 2019 in the default time zone.
        return parseDate("yyyyMMdd")
    }

    fun String.numberToIso8601(): String? {
        return numberToDate()?.formatIso8601()
    }

    /**
     * iso8601
     * @return String
     */
    fun Date.formatIso8601(): String {
        return formatDate("yyyy-MM-dd'T'HH:mm:ssZ")
    }

    private fun newFormatter(format: String): SimpleDateFormat {
        return SimpleDateFormat(format, Locale.getDefault())
    }

    /**
     * 根据当前日期返回星期几
     * @receiver Date
     * @return String
     */
    fun Date.getWeekName(): String {
        val calendar = Calendar.getInstance()
        calendar.time = this
        // DAY_OF_WEEK runs from 1 to 7, giving indexes 0 to 6; the check holds any lower value at
        // index 0.
        val index = calendar.get(Calendar.DAY_OF_WEEK) - 1
        return WEEK_NAMES[if (index < 0) 0 else index]
    }

    /**
     * 判断是否当天
     * @return Boolean
     */
    fun Date.isToday(): Boolean {
        // Both calendars use the default time zone, and only year, month and day are compared, so
        // the time of day is ignored.
        val inputDate = Calendar.getInstance().apply { time = this@isToday }
        val today = Calendar.getInstance()
        return inputDate[Calendar.YEAR] == today[Calendar.YEAR] &&
                inputDate[Calendar.MONTH] == today[Calendar.MONTH] &&
                inputDate[Calendar.DAY_OF_MONTH] == today[Calendar.DAY_OF_MONTH]
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("formatDateOf")
    fun formatDate(date: Date, format: String) = date.formatDate(format)

    /**
     * A separate JVM name is needed because this function and the extension String.parseDate would
     * both compile to parseDate(String, String) on this object and clash.
     */
    @JvmName("parseDateOf")
    fun parseDate(date: String, format: String) = date.parseDate(format)

    @JvmName("isoToDisplayDateTimeOf")
    fun isoToDisplayDateTime(date: String) = date.isoToDisplayDateTime()

    @JvmName("isoToFormattedDateOf")
    fun isoToFormattedDate(date: String, format: String) = date.isoToFormattedDate(format)

    @JvmName("convertDateFormatOf")
    fun convertDateFormat(date: String, from: String = "yyyy-MM-dd'T'HH:mm:ssZ", to: String) =
        date.convertDateFormat(from, to)

    @JvmName("toDateTimeTextOf")
    fun toDateTimeText(date: String?) = date.toDateTimeText()

    @JvmName("toDateTextOf")
    fun toDateText(date: String?) = date.toDateText()

    @JvmName("numberToIso8601Of")
    fun numberToIso8601(date: String) = date.numberToIso8601()

    @JvmName("formatIso8601Of")
    fun formatIso8601(date: Date) = date.formatIso8601()

    @JvmName("getWeekNameOf")
    fun getWeekName(date: Date) = date.getWeekName()

    @JvmName("isTodayOf")
    fun isToday(date: Date) = date.isToday()
}
