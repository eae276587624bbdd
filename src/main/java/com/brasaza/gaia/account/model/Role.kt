/*
 * Describes a role with an id, a name, a type and a nullable active flag, and carries it across
 * Android Parcels: the three strings go first, then the flag as one int or two.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Role(
    var roleId: String? = null,
    var roleName: String? = null,
    var roleType: String? = null,
    var active: Boolean? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Role> {
        override fun createFromParcel(parcel: Parcel): Role {
            return Role(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                // presence flag, then the value itself
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<Role?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roleId)
        parcel.writeString(roleName)
        parcel.writeString(roleType)
        // The inner writeInt(1) runs while the argument is evaluated, so it lands before the outer
        // write: true gives 1,1, false gives 1,0, and null skips let and writes a single 0.
        parcel.writeInt(
            active?.let {
                parcel.writeInt(1)
                return@let if (it) 1 else 0
            } ?: 0
        )
    }
}
