/*
 * Maps an arrival status string to a color resource and a label by comparing it with the
 * ArriveState keys. A null or unknown status gets the same color as LEAVE and an empty label.
 */
package unnamed

import com.brasaza.gaia.R

object ArriveStateStyle {
    fun getColorRes(state: String?): Int {
        return when (state) {
            ArriveState.WILL_ARRIVED.key -> R.color.orange_3
            ArriveState.ARRIVED.key -> R.color.green
            ArriveState.LEAVE.key -> R.color.font_g4
            else -> R.color.font_g4
        }
    }

    fun getStatusText(state: String?): String {
        return when (state) {
            ArriveState.WILL_ARRIVED.key -> ArriveState.WILL_ARRIVED.label
            ArriveState.ARRIVED.key -> ArriveState.ARRIVED.label
            ArriveState.LEAVE.key -> ArriveState.LEAVE.label
            else -> ""
        }
    }
}
