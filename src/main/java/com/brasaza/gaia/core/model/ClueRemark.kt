package com.brasaza.gaia.core.model

import androidx.annotation.Keep

/**
 * isEmptyData marks the placeholder row of an empty remark list; it never comes from the server.
 */
@Keep
data class ClueRemark(
    var operatorName: String? = null,
    var createTime: String? = null,
    var remark: String? = null,
    @Transient var isEmptyData: Boolean = false
)
