/*
 * Pairs one page of repair subsidy records with their summary statistics, and either part may be
 * null.
 */
package com.brasaza.gaia.repair_subsidy.model

import androidx.annotation.Keep

import com.brasaza.gaia.core.model.PageList

@Keep
data class RepairSubsidyListModel(
    var pageList: PageList<RepairSubsidyModel>? = null,
    var statData: RepairSubsidyStatData? = null
)
