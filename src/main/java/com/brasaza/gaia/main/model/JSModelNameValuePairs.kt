/*
 * Wraps an optional JSModelVisible so it can be passed through an Android Parcel. A leading int
 * flag records whether the nested value is present. When it is present, the nested model writes
 * and reads its own fields right after that flag.
 */
package com.brasaza.gaia.main.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class JSModelNameValuePairs(val nameValuePairs: JSModelVisible? = null) : Parcelable {

    /**
     * Reads the presence flag first. On a nonzero flag it passes the same parcel to
     * JSModelVisible's creator, which reads the ints that follow, so this read order must mirror
     * writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) {
            JSModelVisible.CREATOR.createFromParcel(parcel)
        } else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {


        // Writes flag 1 followed by the nested fields, or just 0 for null; for example,
        // JSModelVisible(true) produces the ints 1, 1, 1.
        nameValuePairs.let {
            if (it != null) {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JSModelNameValuePairs> {
        override fun createFromParcel(parcel: Parcel): JSModelNameValuePairs {
            return JSModelNameValuePairs(parcel)
        }

        override fun newArray(size: Int): Array<JSModelNameValuePairs?> {
            return arrayOfNulls(size)
        }
    }
}
