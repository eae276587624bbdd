/*
 * Pairs one page of repair-subsidy records with their summary statistics; either part may be null.
 */
package com.brasaza.gaia.fix_subsidy.model

import androidx.annotation.Keep

import com.brasaza.gaia.core.model.PageList

@Keep
data class FixSubsidyListModel(
    var pageList: PageList<FixSubsidyModel>? = null,
    var statData: FixSubsidyStatData? = null,
)
