package com.brasaza.gaia.repair_subsidy.model

import androidx.annotation.Keep

/**
 * 维修补助 - 统计数据模型
 */
@Keep
data class RepairSubsidyStatData(

        /**
         * 待申请
         */
        val toApply: Int? = null,

        /**
         * 待审核
         */
        val toAudit: Int? = null,

        /**
         * 驳回
         */
        val reject: Int? = null,

        /**
         * 待结算
         */
        val toSettle: Int? = null,

        /**
         * 已结算
         */
        val settled: Int? = null
)
