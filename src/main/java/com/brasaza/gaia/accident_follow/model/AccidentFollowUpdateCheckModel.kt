/*
 * Holds the mutable, nullable fields of an accident-follow update check and writes them into a
 * Parcel that AccidentFollowUpdateCheckCreator reads back in the same order.
 */
package com.brasaza.gaia.accident_follow.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AccidentFollowUpdateCheckModel(var clueId: Int? = null,
                                          var remindId: Int? = null,
                                          var clueStatus: String? = null,
                                          var repair: Boolean? = null,
                                          var notRepairType: String? = null,
                                          var notRepairRemark: String? = null) : Parcelable {

    override fun describeContents(): Int
            = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A nullable Int is written as a 1 or 0 presence flag, followed by the value only when it
        // is present; clueId 42 writes 1, 42, and null writes just 0.
        clueId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }

        remindId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }

        // writeString accepts null itself, so strings need no presence flag.
        parcel.writeString(clueStatus)

        // After the presence flag, the Boolean is stored as 1 or 0, so repair = false writes 1, 0
        // and null writes only 0.
        repair?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }

        parcel.writeString(notRepairType)
        parcel.writeString(notRepairRemark)
    }

    companion object {
        @JvmField
        val CREATOR = AccidentFollowUpdateCheckCreator()
    }
}
