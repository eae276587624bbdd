/*
 * Parcels four nullable strings: type, operatorName, operationTime and remark. writeToParcel and
 * createFromParcel use the same field order, so a change to one must be mirrored in the other. A
 * null string that is written comes back as null from readString, so absent fields survive the
 * round trip.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class FollowRecord(
    val type: String? = null,
    val operatorName: String? = null,
    val operationTime: String? = null,
    val remark: String? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(operatorName)
        parcel.writeString(operationTime)
        parcel.writeString(remark)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FollowRecord> {
        override fun createFromParcel(parcel: Parcel): FollowRecord {
            return FollowRecord(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<FollowRecord?> {
            return arrayOfNulls(size)
        }
    }
}
