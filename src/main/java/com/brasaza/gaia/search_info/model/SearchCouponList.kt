/*
 * Wraps a read-only list of coupon entries, which is null when absent.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchCouponList(
    val list: List<SearchCouponModel>? = null
)
