/*
 * Wraps one page of maintenance list rows with a total and a more-pages flag, and serializes the
 * rows through MaintainListModel's CREATOR.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
class MaintainListResult(
    val total: String? = null,
    val hasNext: Boolean = false,
    val list: ArrayList<MaintainListModel>? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MaintainListResult> {
            override fun createFromParcel(source: Parcel): MaintainListResult = MaintainListResult(source)
            override fun newArray(size: Int): Array<MaintainListResult?> = arrayOfNulls(size)
        }
    }

    constructor(source: Parcel) : this(
        source.readString(),
        1 == source.readInt(),
        source.createTypedArrayList(MaintainListModel.CREATOR)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(total)
        writeInt((if (hasNext) 1 else 0))
        // writeTypedList writes a null list as a length of -1, so createTypedArrayList in the
        // Parcel constructor restores null rather than an empty list.
        writeTypedList(list)
    }
}
