/*
 * One phone entry in an editable list, carrying a last-item flag and the current and maximum
 * counts.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchPersonEditPhone(
    // 号码
    var phone: String?= null,
    // 是否最后一个
    var isLast: Boolean = false,
    // 总count
    var totalCount: Int = 0,
    // 上限count，默认5个
    var maxCount: Int = 5
)
