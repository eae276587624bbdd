/*
 * Holds five optional counts of subsidy records, one per review stage, each null when unset.
 */
package com.brasaza.gaia.scratch_subsidy.model

import androidx.annotation.Keep

@Keep
data class ScratchSubsidyStatData(
    val toApply: Int? = null, // 待申请
    val toAudit: Int? = null, // 待审核
    val reject: Int? = null, // 审核拒绝
    val toSettle: Int? = null, // 待结算
    val settled: Int? = null, // 已结算
)
