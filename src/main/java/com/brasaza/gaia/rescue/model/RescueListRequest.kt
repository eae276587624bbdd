/*
 * Holds optional list-query parameters; oneself defaults to false and pageSize to 20.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

@Keep
data class RescueListRequest(
        var status: String? = null,
        var condition: String? = null,
        var orgIds: ArrayList<Int>? = null,
        var preTime: String? = null,
        var oneself: Boolean? = false,
        var pageSize: Int? = 20
)
