/*
 * Holds an id, a title, an optional description and a red-point flag, and moves them across a
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order: int, string,
 * string, int.
 */
package com.brasaza.gaia.core.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SuperTextConfig(
    val id: Int,
    var title: String,
    var descri: String? =null,
    val showRedPoint: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SuperTextConfig> = object : Parcelable.Creator<SuperTextConfig> {
            override fun createFromParcel(parcel: Parcel): SuperTextConfig {
                return SuperTextConfig(parcel)
            }

            override fun newArray(size: Int): Array<SuperTextConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads the fields in write order. The title must have been written non-null, or the !!
     * throws. A stored 1 maps back to true and any other int to false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() == 1
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(descri)
        parcel.writeInt(if (showRedPoint) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
