/*
 * Pairs one page of step subsidy items with their per-status count summary.
 */
package com.brasaza.gaia.step_subsidy.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.PageList

@Keep
data class StepSubsidyListModel(
    var pageList: PageList<StepSubsidyModel>? = null,
    var statData: StepSubsidyStatData? = null
)
