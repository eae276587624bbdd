/*
 * Mutable holder for a type id, text content and a list of picture strings, all optional.
 */
package com.brasaza.gaia.account.model

import androidx.annotation.Keep

import java.util.ArrayList

@Keep
data class AddFeedback(
    var typeId: Int? = null,
    var content: String? = null,
    var pictures: ArrayList<String>? = null
)
