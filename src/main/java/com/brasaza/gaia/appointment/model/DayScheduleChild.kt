/*
 * A booking row shown inside a day's schedule list, where every field is nullable.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class DayScheduleChild(
    val plateNumber: String? = "",
    val name: String? = "",
    val project: String? = "",
    val phone: String? = "",
    val orderId: Int? = 0
) : MultiItemEntity {
    /**
     * Returning the constant 1 gives every instance the same row type in the multi-item adapter.
     */
    override fun getItemType(): Int {
        return 1
    }
}
