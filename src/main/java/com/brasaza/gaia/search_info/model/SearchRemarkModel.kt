/*
 * One search remark whose type, content, name and time are mutable and default to null.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchRemarkModel (
    var type: String? = null,
    var content: String? = null,
    var name: String? = null,
    var time: String? = null,
)
