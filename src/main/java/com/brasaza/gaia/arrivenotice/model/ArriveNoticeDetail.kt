package com.brasaza.gaia.arrivenotice.model

import androidx.annotation.Keep

/**
 * 预约到店详情
 */
@Keep
data class ArriveNoticeDetail(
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
     * 到店状态
     */
    val arrivedStatus: String? = null,
    /**
     * 离店时间
     */
    val leaveTime: String? = null,
    /**
     * 到店时间
     */
    val arrivedTime: String? = null,

    /**
     * 剩余保养里程
     */
    val remainingMaintenanceMileage: String? = null,
    /**
     * 下一保养里程
     */
    val nextMaintenanceMileage: String? = null,
    /**
     * 剩余保养天数
     */
    val remainingMaintenanceDays: Int? = null,
    /**
     * 下一保养时间
     */
    val nextMaintenanceDate: String? = null,
    val klicenInvalidDate: String? = null,
    val klicenValidDays: Int? = null

)
