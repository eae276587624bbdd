/*
 * An optional maintenance record holding its auth type, maintenance text, price and evidence
 * strings, all defaulting to null.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class MaintenInfo(
    val authType: String? = null,
    val maintenance: String? = null,
    val price: Double? = null,
    val evidence: List<String>? = null
)
