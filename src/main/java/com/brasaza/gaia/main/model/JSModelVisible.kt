/*
 * Carries a nullable visibility flag through an Android Parcel, using ints to encode three states
 * so that null stays distinct from false after a round trip.
 */
package com.brasaza.gaia.main.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class JSModelVisible(val visible: Boolean? = null) : Parcelable {

    /**
     * Reads the presence int first; a second int follows only when it is nonzero, and that int
     * becomes the Boolean.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) {
            parcel.readInt() != 0
        } else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // null writes 0, false writes 1 then 0, and true writes 1 then 1.
        visible.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } else {
                parcel.writeInt(0)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JSModelVisible> {
        override fun createFromParcel(parcel: Parcel): JSModelVisible {
            return JSModelVisible(parcel)
        }

        override fun newArray(size: Int): Array<JSModelVisible?> {
            return arrayOfNulls(size)
        }
    }
}
