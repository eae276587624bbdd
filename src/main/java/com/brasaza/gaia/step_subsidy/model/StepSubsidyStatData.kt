/*
 * Holds nullable counts of subsidy records in each of five statuses.
 */
package com.brasaza.gaia.step_subsidy.model

import androidx.annotation.Keep

@Keep
data class StepSubsidyStatData(
    val toApply: Int? = null,
    val toAudit: Int? = null,
    val reject: Int? = null,
    val toSettle: Int? = null,
    val settled: Int? = null
)
