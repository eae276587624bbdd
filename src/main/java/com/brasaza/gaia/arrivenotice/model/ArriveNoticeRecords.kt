package com.brasaza.gaia.arrivenotice.model

import androidx.annotation.Keep

/**
 * 订单记录
 */
@Keep
data class ArriveNoticeRecords(

    /**
     * 订单日期
     */
    val orderDate: String? = null,

    /**
     * 订单项目
     */
    val orderProject: String? = null,

    /**
     * 订单状态
     */
    val orderState: String? = null,
)
