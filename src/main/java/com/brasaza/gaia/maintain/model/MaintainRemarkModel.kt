/*
 * Holds one maintenance remark with its operator details and creation time; mutable isEmptyData
 * defaults to false.
 */
package com.brasaza.gaia.maintain.model

import androidx.annotation.Keep

@Keep
data class MaintainRemarkModel(val id: Int,
        val operatorId: Int,
        val operatorName: String,
        val operatorPhone: String,
        val remark: String,
        val createTime: String,

        var isEmptyData: Boolean = false
)
