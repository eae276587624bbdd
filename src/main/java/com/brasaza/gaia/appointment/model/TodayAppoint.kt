/*
 * Wraps a paged list of AppointList items with an overall count, and both default to null.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.PageList

@Keep
data class TodayAppoint(
    val pageNextList: PageList<AppointList>? = null,
    val allCount: Int? = null
)
