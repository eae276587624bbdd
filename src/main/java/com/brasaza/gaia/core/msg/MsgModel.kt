/*
 * Carries the fields of a push message's extra data and moves them across a Parcel.
 * MsgModelCreator reads them back in the order writeToParcel writes them: five strings, then the
 * optional toDetail flag.
 */
package com.brasaza.gaia.core.msg

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * Description:
 * 消息model
 */
@Keep
data class MsgModel(
    val sourceId: String? = null,
    val storeId: String? = null,
    val storeName: String? = null,
    val type: String? = null,
    val userId: String? = null,
    val toDetail: Boolean? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MsgModel> = MsgModelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(sourceId)
            writeString(storeId)
            writeString(storeName)
            writeString(type)
            writeString(userId)
            // toDetail is written as a presence int and, only when it is non-null, a value int:
            // null gives 0, false gives 1 then 0, and true gives 1 then 1.
            writeInt(toDetail?.let { 1 } ?: 0)
            toDetail?.let {
                writeInt(if (it) 1 else 0)
            }
        }
    }

    class MsgModelCreator : Parcelable.Creator<MsgModel> {
        override fun createFromParcel(parcel: Parcel): MsgModel {
            return MsgModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                kotlin.run {
                    // Reads the presence int first. A second int is read only when the first is
                    // non-zero, so null round-trips as null.
                    if (parcel.readInt() != 0) {
                        parcel.readInt() != 0
                    } else {
                        null
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<MsgModel?> {
            return arrayOfNulls(size)
        }

    }
}
