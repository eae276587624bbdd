/*
 * Holds one appointment order's details: booking slot, state, owner, shop, vehicle, maintenance
 * and subsidy records. Every field is nullable and defaults to null, so any value not supplied
 * stays null.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.SubsidyRecord

@Keep
data class AppointDetail(
        val project: String? = null,//预约项目
        val bookingTimeBegin: String? = null,//预约时间段开始时间
        val bookingTimeEnd: String? = null,//预约时间段结束时间
        val orderMileage: Int? = null,
        val state: String?= null,//预约状态
        val source: String? = null,
        val creatTime: String? = null,
        val orderCode: String?= null,//订单编号
        val indexId: Int?= null,//订单id
        val acceptTime: String?= null,
        val endTime: String?= null,
        val arriveTime: String?= null,//到店时间
        val applyState: String?= null,
        val auditState: String?= null,
        val name: String?= null,//车主姓名
        val phone: String?= null,//车主电话
        val allianceOrgName: String?= null,//商家名称
        val vehicleInfos: Vehicle?= null,//车辆信息
        val maintenanceInfos: MaintenInfo?= null,//维修信息
        val isInstall: Int?= null,//是否为安装订单
        val arriveAuditState: Int?= null,
        val arriveAuditType: String?= null,
        val arriveButtonHidden: Boolean?= null,
        var subsidyRecords: ArrayList<SubsidyRecord>? = null//补贴信息
)
