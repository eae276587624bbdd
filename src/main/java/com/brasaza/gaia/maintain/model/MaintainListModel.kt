/*
 * Holds one row of a maintenance list, mostly as text fields, and makes it Parcelable. The Parcel
 * constructor and writeToParcel must list the fields in the same order. Unlike the data classes
 * beside it, this is a plain class, so it gets no generated equals or copy.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
class MaintainListModel(
    val name: String? = null,
    val phone: String? = null,
    val maintenanceDate: String? = null,
    val residualMileage: String? = null,
    val createTime: String? = null,
    val id: String? = null,
    val delay: Boolean = false,
    val delayStatus: String? = null,
    val remindReason: String? = null,
    val viewType: String? = null,
    val status: String? = null,
    val delayHandleTime: String? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MaintainListModel> {
            override fun createFromParcel(source: Parcel): MaintainListModel = MaintainListModel(source)
            override fun newArray(size: Int): Array<MaintainListModel?> = arrayOfNulls(size)
        }
    }

    /**
     * Every argument is supplied here, so the default values above apply only to direct Kotlin
     * construction.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(phone)
        writeString(maintenanceDate)
        writeString(residualMileage)
        writeString(createTime)
        writeString(id)
        // The Boolean travels as an Int: true writes 1 and false writes 0, and the reader treats
        // only 1 as true.
        writeInt((if (delay) 1 else 0))
        writeString(delayStatus)
        writeString(remindReason)
        writeString(viewType)
        writeString(status)
        writeString(delayHandleTime)
    }
}
