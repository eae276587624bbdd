/*
 * Nullable fields for a feedback entry's type name, status, content, reply, their times and
 * pictures.
 */
package com.brasaza.gaia.account.model

import androidx.annotation.Keep

@Keep
data class Feedback(
    var typeName: String? = null,
    var status: Int? = null,
    var content: String? = null,
    var feedbackTime: String? = null,
    var reply: String? = null,
    var replyTime: String? = null,
    var pictures: List<String>? = null
)
