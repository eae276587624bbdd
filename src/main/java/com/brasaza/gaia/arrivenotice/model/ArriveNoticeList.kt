package com.brasaza.gaia.arrivenotice.model

import androidx.annotation.Keep

/**
 * 预约到店申请
 */
@Keep
data class ArriveNoticeList(
    /**
     * 联系人
     */
    val name: String? = null,

    /**
     * 联系电话
     */
    val phone: String? = null,

    /**
     * 爱车车牌
     */
    val plateNumber: String? = null,

    /**
     * 来源
     */
    val orderSource: String? = null,

    /**
     * 预约时间
     */
    val remindTime: String? = null,

    /**
     * 订单号
     */
    val orderId: Int? = null,

    /**
     * 预约唯一标识
     */
    val id: Int? = null,
    /**
     * 车辆VIN
     */
    val vin: String? = null,
    /**
     * 到店状态
     */
    val arrivedStatus: String? = null,
)
