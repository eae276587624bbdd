/*
 * Holds one operation record as four mutable, nullable strings.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

@Keep
data class ResueOperate(
    var type: String? = null,
    var content: String? = null,
    var name: String? = null,
    var time: String? = null
)
