/*
 * Wraps a mutable, nullable list of booking orders; callers must handle null.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchBookingOrderList(
    var list: List<SearchBookingOrderModel>? = null
)
