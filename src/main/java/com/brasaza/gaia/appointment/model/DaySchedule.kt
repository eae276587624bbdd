/*
 * Schedule time slot with begin and end times, total and booked counts and its orders, shown as an
 * expandable row with DayScheduleChild children.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class DaySchedule(
        val beginTime: String? = "",
        val endTime: String? = "",
        val allCount: String? = "",
        val bookingCount: String? = "",
        val orderList: MutableList<DayScheduleChild>? = null,

        var isEmpty:Boolean = false//是否是空时间段

) : AbstractExpandableItem<DayScheduleChild>(), MultiItemEntity {

    /**
     * Every slot uses view type 0.
     */
    override fun getItemType(): Int = 0
    /**
     * Level 0 places slots at the top of the expand hierarchy.
     */
    override val level: Int
        get() = 0
}
