/*
 * Holds an optional key/value string pair, parcelable so it can travel in Android Bundles and
 * Intents.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class RemainSubsidyKeyValue(
    val key: String? = null,
    val value: String? = null
) : Parcelable
