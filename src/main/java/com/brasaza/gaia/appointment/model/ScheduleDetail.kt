/*
 * Holds the slot totals for a schedule together with its DaySchedule time entries, whose list
 * defaults to null.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class ScheduleDetail(
    val allCount: Int? = 0,
    val bookingCount: Int? = 0,
    val surplusCount: Int? = 0,
    val timeList: List<DaySchedule>? = null
)
