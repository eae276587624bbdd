package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

/**
 * 遗漏线索列表项
 */
@Keep
data class RescueClueOmitItem(
    // 遗漏线索唯一ID
    var id: String? = null,
    // 车主姓名
    var ownerName: String? = null,
    // 车主电话
    var ownerPhone: String? = null,
    // 状态
    var status: String? = null,
    // 所属机构
    var orgName: String? = null,
    // 上报时间
    var reportTime: String? = null
)
