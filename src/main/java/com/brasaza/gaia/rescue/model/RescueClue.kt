/*
 * Groups one page of RescueClueItem entries with a RescueClueStatData status summary.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

import com.brasaza.gaia.core.model.PageList

@Keep
data class RescueClue(
    var pageList: PageList<RescueClueItem>? = null,
    var statusCount: RescueClueStatData? = null
)
