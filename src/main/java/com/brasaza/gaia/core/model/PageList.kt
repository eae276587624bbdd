package com.brasaza.gaia.core.model

import androidx.annotation.Keep

/**
 * One page of a list. lastTime (or lastId) is sent back to load the next page.
 */
@Keep
data class PageList<T>(
    val list: ArrayList<T>? = null,
    val hasNext: Boolean = false,
    val total: Int = 0,
    val lastTime: String? = null,
    val lastId: String? = null
)
