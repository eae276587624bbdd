/*
 * A single date's slot counts (total, surplus and booked) plus an active value, defaulting to zero
 * or an empty string.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class MonthSchedule(
    val currentDate: String? = "",
    val active: Int? = 0,
    val allCount: Int? = 0,
    val surplusCount: Int? = 0,
    val bookingCount: Int? = 0

)
