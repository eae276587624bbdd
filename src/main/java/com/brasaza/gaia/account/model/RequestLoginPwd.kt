/*
 * Holds the username, password, captcha key and captcha sent for a password login, and carries
 * them across Android Parcels.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class RequestLoginPwd(
    var username: String?,
    var password: String?,
    var captchaKey: String?,
    var captcha: String?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Fields are written in constructor order; createFromParcel reads them back in that same
     * order, so reordering either side would mix up the values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(captchaKey)
        parcel.writeString(captcha)
    }

    companion object CREATOR : Parcelable.Creator<RequestLoginPwd> {
        override fun createFromParcel(parcel: Parcel) = RequestLoginPwd(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<RequestLoginPwd?> = arrayOfNulls(size)
    }
}
