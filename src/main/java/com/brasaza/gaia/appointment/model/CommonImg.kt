/*
 * Image entry passed between Android components as a Parcelable, holding a url, a local path, an
 * auth type and add/local flags; writeToParcel and the Parcel constructor must agree on field
 * order.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class CommonImg(
    /** 是否是添加 */
    var isAdd: Boolean = false,
    var isLocal: Boolean = false,
    var url: String = "",
    var realPath: String = "",
    var authType: String? = ""
) : Parcelable {
    /**
     * Must read in writeToParcel's order; a null url or realPath comes back as an empty string.
     */
    constructor(source: Parcel) : this(
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Booleans travel as 1 or 0, and reading treats only 1 as true.
        writeInt(if (isAdd) 1 else 0)
        writeInt(if (isLocal) 1 else 0)
        writeString(url)
        writeString(realPath)
        writeString(authType)
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CommonImg> = object : Parcelable.Creator<CommonImg> {
            override fun createFromParcel(source: Parcel): CommonImg = CommonImg(source)
            override fun newArray(size: Int): Array<CommonImg?> = arrayOfNulls(size)
        }
    }


}
