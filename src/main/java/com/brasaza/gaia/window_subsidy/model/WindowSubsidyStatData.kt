package com.brasaza.gaia.window_subsidy.model

import androidx.annotation.Keep

/**
 *   窗补统计数据
 */
@Keep
data class WindowSubsidyStatData(
    val toApply: Int? = null,
    val toAudit: Int? = null,
    val reject: Int? = null,
    val toSettle: Int? = null,
    val settled: Int? = null,
)
