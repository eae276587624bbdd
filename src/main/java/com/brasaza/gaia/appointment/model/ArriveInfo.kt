/*
 * Mutable arrival submission, with every field nullable: auth type, price, evidence strings and
 * order id.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class ArriveInfo(
        var authType: String? = null,
        var price: Double? = null,
        var evidence: MutableList<String>? = null,
        var orderId: Int? = null
)
