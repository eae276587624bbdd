/*
 * Carries the ticket, username, phone, id and password flag returned by a login, and packs them
 * into Android Parcels through writeToParcel and the CREATOR companion, which must keep the same
 * field order.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class ResponseLogin(
    var ticket: String?,
    var username: String?,
    var phone: String?,
    var id: String?,
    var hasPassword: Boolean
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ResponseLogin> {
        override fun createFromParcel(parcel: Parcel): ResponseLogin {
            return ResponseLogin(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ResponseLogin?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ticket)
        parcel.writeString(username)
        parcel.writeString(phone)
        parcel.writeString(id)
        // The flag travels as an int: true becomes 1 and false becomes 0, and createFromParcel
        // treats any nonzero value as true.
        parcel.writeInt(if (hasPassword) 1 else 0)
    }
}
