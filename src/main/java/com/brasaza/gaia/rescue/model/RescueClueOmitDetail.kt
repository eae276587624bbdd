/*
 * Carries one omission-report detail and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads
 * them back in exactly that order. Both lists must therefore change together: adding, removing or
 * reordering a field on one side only shifts every later read onto the wrong value. The CREATOR
 * companion is what rebuilds instances from a Parcel.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * 遗漏线索详情. Also passed to the resubmit screen, which prefills its form from it.
 */
@Keep
data class RescueClueOmitDetail(
    // 遗漏线索唯一ID
    var id: String? = null,
    // 状态
    var status: String? = null,
    // 车主姓名
    var ownerName: String? = null,
    // 车主电话
    var ownerPhone: String? = null,
    // 车架号
    var vin: String? = null,
    // 遗漏来源
    var omissionType: String? = null,
    // 事故地址
    var collisionAddress: String? = null,
    // 事故时间
    var collisionTime: String? = null,
    // 进店维修时间
    var repairTime: String? = null,
    // 维修金额
    var repairAmount: Double? = null,
    // 图片
    var picture: List<String?>? = null,
    // 图片鉴权类型
    var authType: String? = null,
    // 驳回/无效原因
    var reason: String? = null,
    // 审核人/评定人
    var operator: String? = null,
    // 审核/评定时间
    var operateTime: String? = null
) : Parcelable {

    /**
     * Reads fields in writeToParcel order; repairAmount is a presence flag followed by the value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readDouble() else null,
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(status)
        parcel.writeString(ownerName)
        parcel.writeString(ownerPhone)
        parcel.writeString(vin)
        parcel.writeString(omissionType)
        parcel.writeString(collisionAddress)
        parcel.writeString(collisionTime)
        parcel.writeString(repairTime)
        // A Parcel cannot hold a null double, so a 0/1 flag goes first. Null writes just 0 and
        // reads back as null without touching a double; 12.5 writes 1 and then 12.5.
        repairAmount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        // A null list comes back as null, and null entries stay null, because writeStringList and
        // createStringArrayList are paired on both sides.
        parcel.writeStringList(picture)
        parcel.writeString(authType)
        parcel.writeString(reason)
        parcel.writeString(operator)
        parcel.writeString(operateTime)
    }

    /**
     * 0 means no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RescueClueOmitDetail> {
        override fun createFromParcel(parcel: Parcel): RescueClueOmitDetail {
            return RescueClueOmitDetail(parcel)
        }

        override fun newArray(size: Int): Array<RescueClueOmitDetail?> {
            return arrayOfNulls(size)
        }
    }
}
