/*
 * Pairs an event and its recordTtime with an install flag defaulting to false and a nullable list
 * of SubsidyInfo entries, all parcelable.
 */
package com.brasaza.gaia.core.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class SubsidyRecord(
    val event: String? = null,
    val recordTtime: String? = null,
    val install: Boolean = false,
    val subsidyInfos: ArrayList<SubsidyInfo>? = null
) : Parcelable
