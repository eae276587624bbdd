/*
 * Holds a page of RescueClueOmitItem entries and their RescueClueOmitStatData, both optional.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.PageList

@Keep
data class RescueClueOmit(
    var pageList: PageList<RescueClueOmitItem>? = null,
    var statData: RescueClueOmitStatData? = null,
)
