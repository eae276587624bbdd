/*
 * Carries the outcome of a version update check as a Parcelable. The two flags are written first
 * as single bytes, then the six strings in declaration order. The Parcel constructor reads them
 * back in that same order, and CREATOR delegates to it.
 */
package com.brasaza.gaia.main.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class VersionUpdate(val update: Boolean = false,
        val action: Boolean = false,
        val title: String? = null,
        val versionNumber: String? = null,
        val frequency: String = "ONCE",
        val url: String? = null,
        val shortUrl: String? = null,
        val description: String? = null
) : Parcelable {
    /**
     * frequency is non-null, so its read is forced with !!. writeToParcel always writes it, but
     * reading a parcel with a different layout throws here if a null lands at that position.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each flag is written as 1 or 0, and on read any nonzero byte means true, so update =
        // true writes 1 and reads back as true.
        parcel.writeByte(if (update) 1 else 0)
        parcel.writeByte(if (action) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(versionNumber)
        parcel.writeString(frequency)
        parcel.writeString(url)
        parcel.writeString(shortUrl)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VersionUpdate> {
        override fun createFromParcel(parcel: Parcel): VersionUpdate {
            return VersionUpdate(parcel)
        }

        override fun newArray(size: Int): Array<VersionUpdate?> {
            return arrayOfNulls(size)
        }
    }
}
