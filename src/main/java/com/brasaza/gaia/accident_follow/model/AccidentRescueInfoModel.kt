/*
 * Holds one accident rescue record with nullable fields and lets it be written to and rebuilt from
 * an Android Parcel. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, or every value after a mismatch is read into the wrong field. The nullable id and
 * viewIsChecked are each preceded by an int flag: 1 means a value follows, 0 means null. CREATOR
 * rebuilds instances through that constructor.
 */
package com.brasaza.gaia.accident_follow.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * 事故救援信息的结构体
 * */
@Keep
data class AccidentRescueInfoModel(
    val id: Int? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val occurTime: String? = null, // 事故发生时间
    val collisionAddress: String? = null,
    val followRemark: String? = null,
    val status: String? = null,
    var messageType: String? = null,
    var viewIsChecked: Boolean? = false // 是否被选中
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. For viewIsChecked, flag 1
     * followed by 0 gives false, and flag 0 alone gives null.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(contactName)
        parcel.writeString(contactPhone)
        parcel.writeString(occurTime)
        parcel.writeString(collisionAddress)
        parcel.writeString(followRemark)
        parcel.writeString(status)
        parcel.writeString(messageType)

        if (viewIsChecked != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (viewIsChecked == true) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android framework looks up this companion by the name CREATOR when it unparcels
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<AccidentRescueInfoModel> {
        override fun createFromParcel(parcel: Parcel): AccidentRescueInfoModel {
            return AccidentRescueInfoModel(parcel)
        }

        override fun newArray(size: Int): Array<AccidentRescueInfoModel?> {
            return arrayOfNulls(size)
        }
    }
}
