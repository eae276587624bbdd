/*
 * Holds one page of scratch subsidy records and their summary statistics; both parts are nullable
 * and can be reassigned.
 */
package com.brasaza.gaia.scratch_subsidy.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.PageList

@Keep
data class ScratchSubsidyListModel(
    /**
     * 刮擦补贴记录列表
     */
    var pageList: PageList<ScratchSubsidyModel>? = null,
    /**
     * 刮擦补贴记录统计
     */
    var statData: ScratchSubsidyStatData? = null
)
