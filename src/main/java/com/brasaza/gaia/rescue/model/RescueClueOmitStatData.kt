package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

/**
 * Counts shown in the omission-report tab titles.
 */
@Keep
data class RescueClueOmitStatData(
    // 待审核
    var toAuditCount: Int? = null,
    // 已驳回
    var rejectedCount: Int? = null,
    // 评定结果
    var evaluationCount: Int? = null
)
