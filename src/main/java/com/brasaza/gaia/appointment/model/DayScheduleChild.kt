package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep
import unnamed.apj

@Keep
data class DayScheduleChild(
    val plateNumber: String? = "",
    val name: String? = "",
    val project: String? = "",
    val phone: String? = "",
    val orderId: Int? = 0
) : apj {
    /**
     * Always 1, so every DayScheduleChild reports the same item type.
     */
    override fun getItemType(): Int {
        return 1
    }
}
