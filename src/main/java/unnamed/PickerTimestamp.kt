package unnamed

import java.util.Calendar

/**
 * A point in time split into the fields the date wheels show (month 1-12).
 */
class PickerTimestamp(val millis: Long) {
    private val calendar = Calendar.getInstance().apply { timeInMillis = millis }

    val year: Int get() = calendar.get(Calendar.YEAR)
    val month: Int get() = calendar.get(Calendar.MONTH) + 1
    val day: Int get() = calendar.get(Calendar.DAY_OF_MONTH)
    val hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY)
    val minute: Int get() = calendar.get(Calendar.MINUTE)
}
