/*
 * Joins the picked date-time columns into "year-month-day hour:minute", with "00" as the fallback
 * for hour and minute. It then converts that text to the "yyyy-MM-dd'T'HH:mm:ssZ" pattern and
 * passes the result to the optional callback. The `!!` throws if the conversion returns null.
 */
package unnamed

class DateTimePickListener(
    private val onSelected: ((dateTime: String) -> Unit)?
) : DateTimeWheelDialog.OnDateTimePickedListener {
    override fun onDateTimePicked(
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String
    ) {
        val dateTime = String.format("%s-%s-%s %s:%s", year, month, day,
            StringUtils.valueOrFallback(hour, "00"),
            StringUtils.valueOrFallback(minute, "00"))
        onSelected?.invoke(DateUtils.convertDateFormat(dateTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ssZ")!!)
    }
}
