/*
 * Selectable label; only checked can change after creation.
 */
package com.brasaza.gaia.core.model

import androidx.annotation.Keep

@Keep
data class FlexLabel(
    val title: String? = null,
    var checked: Boolean = false,
    val id: String? = null
)
