/*
 * Holds one appointment record with customer, vehicle, booking window, source and status fields.
 * Every field is nullable and defaults to null, so a partial record can still be built. The status
 * fields are plain strings rather than the AppointState enum.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class AppointList(
        //主键id
        val id: Int? = null,
        //手机号
        val phone: String? = null,
        //姓名
        val name: String? = null,
        //车牌号
        val plateNumber: String? = null,
        //车架号
        val vin: String? = null,
        //车型
        val vehicleType: String? = null,
        //车系
        val vehicleSerial: String? = null,
        //车品牌
        val vehicleBrand: String? = null,
        //里程
        val mileage: Int? = null,
        //故障描述
        val project: String? = null,
        //预约日期
        val creatTime: String? = null,
        //开始时间
        val bookingTimeBegin: String? = null,
        //结束时间
        val bookingTimeEnd: String? = null,
        //预约来源
        val source: String? = null,
        //预约状态
        val state: String? = null,
        //到店时间
        val arriveTime: String? = null,
        //保养状态
        val maintenanceState: String? = null,
        //有效数据标志
        val dataFlag: String? = null
)
