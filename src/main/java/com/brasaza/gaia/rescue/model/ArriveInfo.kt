/*
 * Holds the arrival details of a rescue (time, fee, photos, customer feedback, repair outcome) and
 * flattens them into an Android Parcel and back. writeToParcel and CREATOR.createFromParcel must
 * stay in lockstep, with the same field order and the same presence-flag scheme for the nullable
 * Double and Boolean.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class ArriveInfo(
        /*到达时间*/
        val arriveTime: String?,
        /*救援金额*/
        val amount: Double?,
        /*到达照片*/
        val arrivePicture: List<String>?,
        /*救援费用截图*/
        val amountPicture: List<String>?,
        /*客户反馈*/
        val feedback: String?,
        /*客户反馈时间*/
        val feedbackTime: String?,
        /*是否救援修复 true: 是 false:否*/
        val repair: Boolean? = null,
        /*未修复原因及说明*/
        val notRepairType: String? = null,
        /*未修复备注*/
        val notRepairRemark: String? = null,
        /*救援首次到达方式*/
        val firstArrivedMode: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(arriveTime)
            // A nullable primitive is written as a presence flag and then the value: amount 50.0
            // writes 1 then 50.0, while null writes only 0.
            if (amount != null) {
                writeInt(1)
                writeDouble(amount)
            } else {
                writeInt(0)
            }
            // A null list is written as a marker, which createStringArrayList reads back as null.
            writeStringList(arrivePicture)
            writeStringList(amountPicture)
            writeString(feedback)
            writeString(feedbackTime)
            // When repair is present it takes two ints, flag 1 and then 1 for true or 0 for false;
            // null writes a single 0.
            if (repair != null) {
                writeInt(1)
                writeInt(if (repair) 1 else 0)
            } else {
                writeInt(0)
            }
            writeString(notRepairType)
            writeString(notRepairRemark)
            writeString(firstArrivedMode)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArriveInfo> {
        override fun createFromParcel(parcel: Parcel): ArriveInfo {
            with(parcel) {
                // Reads mirror the write order position by position, so a skipped or reordered
                // read would shift every later field.
                return ArriveInfo(
                        readString(),
                        if (readInt() != 0) readDouble() else null,
                        createStringArrayList(),
                        createStringArrayList(),
                        readString(),
                        readString(),
                        if (readInt() != 0) readInt() != 0 else null,
                        readString(),
                        readString(),
                        readString()
                )
            }
        }

        override fun newArray(size: Int): Array<ArriveInfo?> {
            return arrayOfNulls(size)
        }
    }
}
