/*
 * Holds a server list payload, and the list itself may be null.
 */
package com.brasaza.gaia.core.net

import androidx.annotation.Keep

@Keep
data class ListResponse<T>(
    val list: ArrayList<T>?
)
