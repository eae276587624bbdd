/*
 * Result of confirming an arrival; isSuccess stays null when not set.
 */
package com.brasaza.gaia.appointment.model

import androidx.annotation.Keep

@Keep
data class ConfirmArriveResult(
        val isSuccess: Boolean? = null
)
