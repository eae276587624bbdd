package com.brasaza.gaia.discount_subsidy.model

import androidx.annotation.Keep
import com.brasaza.gaia.core.model.PageList

/**
 * 折扣补贴列表信息
 */
@Keep
data class DiscountSubsidyListModel(
    var pageList: PageList<DiscountSubsidyModel>? = null,
    var statData: DiscountSubsidyStatData? = null
)
