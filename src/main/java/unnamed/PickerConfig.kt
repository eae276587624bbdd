package unnamed

/**
 * Settings of the date wheels in a layout: the time selected first, the earliest time that can be
 * selected, and the colour of the selected text.
 */
class PickerConfig {
    var currentTimestamp: PickerTimestamp = PickerTimestamp(System.currentTimeMillis())
    var minTimestamp: PickerTimestamp = currentTimestamp
    var themeColor: Int = 0xFF1F6FEB.toInt()
}
