/*
 * Immutable parcelable holder of a subsidy's remaining amount, interval, service start and end,
 * and status, all as nullable strings.
 */
package com.brasaza.gaia.core.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class SubsidyInfo (
    val remainSubsidyAmount: String? = null,
    val remainSubsidyInterval: String? = null,
    val serviceEnd: String? = null,
    val serviceStart: String? = null,
    val status: String? = null
) : Parcelable
