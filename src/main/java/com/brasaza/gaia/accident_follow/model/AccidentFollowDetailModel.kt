/*
 * Holds the detail of one followed accident and flattens it into a Parcel.
 * AccidentFollowDetailCreator reads it back, so both must keep the same field order.
 */
package com.brasaza.gaia.accident_follow.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AccidentFollowDetailModel(
    val vin: String? = null,
    val plateNumber: String? = null,
    val arrivedLocation: String? = null,
    val arrivedTime: String? = null,
    val leavedTime: String? = null,
    val stayStatus: String? = null,
    val stayTime: String? = null,
    val clues: List<AccidentRescueInfoModel>? = null) : Parcelable {

    override fun describeContents(): Int
        = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vin)
        parcel.writeString(plateNumber)
        parcel.writeString(arrivedLocation)
        parcel.writeString(arrivedTime)
        parcel.writeString(leavedTime)
        parcel.writeString(stayStatus)
        parcel.writeString(stayTime)
        // The leading 1 or 0 lets the reader tell a null list from an empty one; for example, two
        // clues write 1, 2, and then each clue's own data.
        clues?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { it.writeToParcel(parcel, 0) }
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = AccidentFollowDetailCreator()
    }
}
