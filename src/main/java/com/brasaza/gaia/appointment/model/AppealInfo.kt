/*
 * Holds an order appeal: arrival and leave times, evidence strings, authType, and
 * maintenanceState, which defaults to 1.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class AppealInfo(
    var orderId: Int? = null,
    var arriveTime: String? = null,
    var leaveTime: String? = null,
    var maintenanceState: Int = 1,
    var evidence: ArrayList<String>? = null,
    var authType: String? = null
)
