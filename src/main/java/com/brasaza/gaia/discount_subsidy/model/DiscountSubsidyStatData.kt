package com.brasaza.gaia.discount_subsidy.model

import androidx.annotation.Keep

/**
 * Every count is nullable, so a field missing from the data stays null rather than becoming zero.
 */
@Keep
data class DiscountSubsidyStatData(
    val toApply: Int? = null,  // number 待提交任务数量
    val toAudit: Int? = null,  // number 审批中任务数量
    val reject: Int? = null,  // number 已驳回任务数量
    val toSettle: Int? = null,  // number 待录入结算单任务数量
    val settled: Int? = null
)
