/*
 * Wraps a push message's id, title, content and its MsgModel extras. It moves them across a
 * Parcel, with the nested MsgModel written as a Parcelable.
 */
package com.brasaza.gaia.core.msg

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class PushMsgModel(
    val msg_id: String? = null,
    val n_title: String? = null,
    val n_content: String? = null,
    val n_extras: MsgModel? = null,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushMsgModel> = object : Parcelable.Creator<PushMsgModel> {
            override fun createFromParcel(parcel: Parcel): PushMsgModel {
                return PushMsgModel(parcel)
            }

            override fun newArray(size: Int): Array<PushMsgModel?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads the fields in write order. MsgModel's class loader lets readParcelable find the nested
     * CREATOR, and a null written for the extras comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(MsgModel::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(msg_id)
            writeString(n_title)
            writeString(n_content)
            // The nested model is written with no flags, and a null n_extras is written as null.
            writeParcelable(n_extras, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
