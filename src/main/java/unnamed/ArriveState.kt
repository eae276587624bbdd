/*
 * Arrival states. key is compared with the detail's status string, and label is the text
 * displayed.
 */
package unnamed

enum class ArriveState(val key: String, val label: String) {
    WILL_ARRIVED("WILL_ARRIVED", "即将到店"),
    ARRIVED("ARRIVED", "已到店"),
    LEAVE("LEAVE", "已离店")
}
