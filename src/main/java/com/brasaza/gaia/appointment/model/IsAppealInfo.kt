/*
 * Carries two optional appeal flags as a Parcelable. The parcel constructor must read the values
 * in the same order writeToParcel writes them.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class IsAppealInfo(
    val appeal: Boolean? = null,
    val first: Boolean? = null
) : Parcelable {
    /**
     * Reads appeal first and then first. readValue keeps nulls, so an unset flag stays null after
     * the round trip.
     */
    constructor(source: Parcel) : this(
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(appeal)
        writeValue(first)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IsAppealInfo> = object :
            Parcelable.Creator<IsAppealInfo> {
            override fun createFromParcel(source: Parcel): IsAppealInfo =
                IsAppealInfo(source)

            override fun newArray(size: Int): Array<IsAppealInfo?> = arrayOfNulls(size)
        }
    }
}
