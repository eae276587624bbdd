/*
 * Holds an insurer's short and full names plus a checked flag, and moves them through an Android
 * Parcel. writeToParcel and CREATOR.createFromParcel must keep the same field order, so a new
 * field has to go in the same position in both.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class InsuranceCompany(
    val shortName: String? = null,
    val fullName: String? = null,
    var checked: Boolean = false
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(shortName)
        parcel.writeString(fullName)
        // checked travels as an int, 1 for true and 0 for false, and the reader treats any nonzero
        // value as true.
        parcel.writeInt(if (checked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InsuranceCompany> {
        override fun createFromParcel(parcel: Parcel): InsuranceCompany {
            return InsuranceCompany(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<InsuranceCompany?> {
            return arrayOfNulls(size)
        }
    }

}
