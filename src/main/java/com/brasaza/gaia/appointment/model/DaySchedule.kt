package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

import unnamed.BaseExpandNode
import unnamed.MultiItemEntity

@Keep
data class DaySchedule(
        val beginTime: String? = "",
        val endTime: String? = "",
        val allCount: String? = "",
        val bookingCount: String? = "",
        val orderList: MutableList<DayScheduleChild>? = null,

        var isEmpty:Boolean = false//是否是空时间段

) : BaseExpandNode<DayScheduleChild>(), MultiItemEntity {

    /**
     * Every DaySchedule reports item type 0, whatever isEmpty or orderList hold.
     */
    override val itemType: Int
        get() = 0
    /**
     * Level is always 0 for every instance.
     */
    override val level: Int
        get() = 0
}
