/*
 * Maps an appointment state string, and for arrived appointments its maintenance state, to a color
 * resource id.
 */
package unnamed

import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.MaintainState

/**
 * 预约状态和维修状态颜色工具
 */
object AppointStateColors {

    /**
     * A null or unmatched appointment state gives primary_c1. Under ARRIVED, a null or unmatched
     * maintenance state gives font_g4.
     */
    fun getStateColor(appointState: String?, maintainState: String?): Int {
        return when (appointState) {
            AppointState.PENDING.value -> R.color.orange_3
            AppointState.HANDED.value -> R.color.green
            AppointState.ARRIVED.value -> {
                when (maintainState) {
                    MaintainState.MAINTAINED.value -> R.color.primary_c1
                    MaintainState.NOT_MAINTAIN.value -> R.color.font_g4
                    else -> R.color.font_g4
                }
            }
            AppointState.NOTARRIVE.value -> R.color.primary_c1
            AppointState.CANCELED.value -> R.color.font_g4
            else -> R.color.primary_c1
        }
    }

}
