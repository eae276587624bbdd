/*
 * Holds an assignee's id, name and phone, and flattens them into an Android Parcel as three
 * strings that AssigneeCreator reads back in the same order.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueAssignee(
    var id: String? = null,
    var name: String? = null,
    var phone: String? = null
) : Parcelable {

    /**
     * The write order is the wire format, because createFromParcel reads by position, so
     * reordering either side swaps values; null strings come back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = AssigneeCreator()
    }

    class AssigneeCreator : Parcelable.Creator<RescueAssignee> {
        override fun createFromParcel(source: Parcel): RescueAssignee {
            return RescueAssignee(
                source.readString(),
                source.readString(),
                source.readString()
            )
        }

        override fun newArray(size: Int): Array<RescueAssignee?> = arrayOfNulls(size)

    }

}
