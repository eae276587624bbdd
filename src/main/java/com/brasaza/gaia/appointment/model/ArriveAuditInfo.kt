/*
 * Mutable record of an arrival audit, with every field nullable: auth type, arrival time, evidence
 * strings and maintenance state.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class ArriveAuditInfo(
        var authType: String? = null,
        var arriveTime: String? = null,
        var evidence: MutableList<String>? = null,
        var maintenanceState: Int? = null
)
