/*
 * Holds per-channel notification flags, each a nullable Boolean defaulting to null, so an unset
 * value stays distinct from an explicit false.
 */
package com.brasaza.gaia.account.model

import androidx.annotation.Keep

@Keep
data class MessageControl(
    val collisionSms: Boolean? = null,
    val collisionApp: Boolean? = null,
    val collisionWechat: Boolean? = null,
    val bookingApp: Boolean? = null,
    val bookingWechat: Boolean? = null,
    val arrivedSms: Boolean? = null,
    val arrivedApp: Boolean? = null,
    val arrivedWechat: Boolean? = null,
    val subsidySms: Boolean? = null,
    val subsidyApp: Boolean? = null,
    val subsidyWechat: Boolean? = null,
    val maintentanceApp: Boolean? = null,
    val maintentanceWechat: Boolean? = null
)
