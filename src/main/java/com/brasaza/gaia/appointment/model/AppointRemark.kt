/*
 * Holds one follow-up note: when it happened, who marked it, and what was said.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class AppointRemark(
    /**
     * 沟通时间
     */
    var remarkDate: String? = null,
    /**
     * 标记人员
     */
    var name: String? = null,
    /**
     * 沟通内容信息
     */
    var remarkInfo: String? = null
)
