/*
 * Holds a clue's status, remarks, assignee and push-state values, all nullable, and flattens them
 * into an Android Parcel so they can pass between components. writeToParcel writes the fields in
 * declaration order, and CREATOR.createFromParcel reads them back in that same order. A Parcel
 * stores no field names, so the two lists must change together. Nullable Int and Boolean fields
 * are written as a flag (1 present, 0 null) followed by the value, while strings rely on Parcel's
 * own null support.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class and its members.
 */
@Keep
data class ClueStatusInfo(
    val status: String? = null,
    val contactPerson: String? = null,
    val customerType: String? = null,//车主类型
    val messageType: Int? = null,//消息类型
    val auditStatus: String? = null,//审核状态
    val operatorName: String? = null,
    val operateTime: String? = null,//操作时间
    val receiveTime: String? = null,
    val payConfirm: String? = null,
    val lastFollowRemark: String? = null,
    val serverFollowRemark: String? = null,//服务备注
    val assigneeName: String? = null,//当前分配人
    val assigneePhone: String? = null,//分配人电话号码
    val source: String? = null,//请求来源
    val lxtIsPush: Boolean? = null,//是否已推送
    val lxtPushTime: String? = null,//推送时间
    val thirdPush: Boolean? = null,//是否推送三方
    val thirdPushTime: String? = null//三方推送时间
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(contactPerson)
        parcel.writeString(customerType)
        // A messageType of 7 writes 1 then 7, while null writes only 0; the reader checks this
        // flag first.
        messageType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(auditStatus)
        parcel.writeString(operatorName)
        parcel.writeString(operateTime)
        parcel.writeString(receiveTime)
        parcel.writeString(payConfirm)
        parcel.writeString(lastFollowRemark)
        parcel.writeString(serverFollowRemark)
        parcel.writeString(assigneeName)
        parcel.writeString(assigneePhone)
        parcel.writeString(source)
        lxtIsPush?.let {
            parcel.writeInt(1)
            // A Boolean is stored as an int, with true as 1 and false as 0, and is read back as
            // value != 0.
            parcel.writeInt(if (lxtIsPush) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(lxtPushTime)
        thirdPush?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (thirdPush) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(thirdPushTime)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<ClueStatusInfo> {
        override fun createFromParcel(parcel: Parcel): ClueStatusInfo {
            return ClueStatusInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // This int is read only after a non-zero flag, because reading one after a 0
                    // flag would shift every later field.
                    parcel.readInt()
                } else {
                    null
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    parcel.readInt() != 0
                } else {
                    null
                },
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    parcel.readInt() != 0
                } else {
                    null
                },
                parcel.readString()
            )
        }

        /**
         * This array is used when the platform unparcels arrays of this type.
         */
        override fun newArray(size: Int): Array<ClueStatusInfo?> {
            return arrayOfNulls(size)
        }
    }
}
