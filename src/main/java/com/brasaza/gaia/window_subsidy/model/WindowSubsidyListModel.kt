/*
 * Pairs one page of subsidy records with their stat data; either may be null.
 */
package com.brasaza.gaia.window_subsidy.model

import androidx.annotation.Keep

import com.brasaza.gaia.core.model.PageList

@Keep
data class WindowSubsidyListModel(
    var pageList: PageList<WindowSubsidyModel>? = null,

    var statData: WindowSubsidyStatData? = null

)
