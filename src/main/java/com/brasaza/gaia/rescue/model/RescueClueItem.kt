/*
 * Holds one rescue clue record whose fields are all nullable, and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the fields in a fixed order and the Parcel
 * constructor reads them back in that same order, so adding or moving a field means changing both
 * together. Nullable Int and Boolean values are written with a presence flag before the value. The
 * framework rebuilds instances through CREATOR.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * 救援线索
 */
@Keep
data class RescueClueItem(
    // 救援线索唯一ID
    var id: String? = null,
    // 联系人
    var contactPerson: String? = null,
    // 联系电话
    var contactPhone: String? = null,
    // 信息类型
    var messageType: Int? = null,
    // 线索状态
    var status: String? = null,
    // 发生地址
    var collisionAddress: String? = null,
    // 触发时间
    var occurTime: String? = null,
    // 跟进备注
    var followRemark: String? = null,
    // 跟进类型
    var followType: String? = null,
    // 未回联原因
    var notBackReason: String? = null,
    // 未回联原因类型
    var notBackType: String? = null,
    // 拒绝原因
    var rejectReason: String? = null,
    // 拒绝原因类型
    var rejectType: String? = null,
    // 是否有终端
    var hasTerminal: Boolean? = null,
    // 是否确认缴费
    var payConfirm: String? = null,
    // 指派人 name
    var assigneeName: String? = null,
    // 指派人 phone
    var assigneePhone: String? = null,
    // 来源
    var source: String? = null
): Parcelable {

    /**
     * Reads the values in the order writeToParcel wrote them; a 0 flag restores messageType or
     * hasTerminal as null, otherwise the next int is read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(contactPerson)
        parcel.writeString(contactPhone)
        // Writes flag 1 and then the value, or only flag 0 when null; for example, messageType 3
        // becomes the ints 1, 3.
        messageType?.let { parcel.apply { writeInt(1); writeInt(it) } } ?: run { parcel.writeInt(0) }
        parcel.writeString(status)
        parcel.writeString(collisionAddress)
        parcel.writeString(occurTime)
        parcel.writeString(followRemark)
        parcel.writeString(followType)
        parcel.writeString(notBackReason)
        parcel.writeString(notBackType)
        parcel.writeString(rejectReason)
        parcel.writeString(rejectType)
        // Uses the same flag scheme: true is stored as 1,1, false as 1,0, and null as a single 0.
        hasTerminal?.let { parcel.apply { writeInt(1); writeInt(if (it) 1 else 0) } } ?: run { parcel.writeInt(0) }
        parcel.writeString(payConfirm)
        parcel.writeString(assigneeName)
        parcel.writeString(assigneePhone)
        parcel.writeString(source)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RescueClueItem> {
            override fun createFromParcel(parcel: Parcel) = RescueClueItem(parcel)
            override fun newArray(size: Int): Array<RescueClueItem?> = arrayOfNulls(size)
        }
    }

}
