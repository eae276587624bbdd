/*
 * Holds five optional counts, one per status, each null when not supplied.
 */
package com.brasaza.gaia.fix_subsidy.model

import androidx.annotation.Keep

@Keep
data class FixSubsidyStatData(
    val toApply:Int? = null,
    val toAudit:Int? = null,
    val reject:Int? =null,
    val toSettle:Int? = null,
    val settled:Int? = null
)
