/*
 * Records a rescue arrival confirmation (time, amount, repair decision, picture lists and
 * not-repair details) and serializes it to a Parcel. createFromParcel must read the eight fields
 * in exactly the order writeToParcel writes them.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class RescueArriveConfirmInfo (
    var arriveTime:String? = null,
    var amount:String? = null,
    var repair:Boolean? = null,
    var arrivePicture:List<String>? = null,
    var amountPicture:List<String>? = null,
    var authType:String? = null,
    var notRepairType:String? = null,
    var notRepairRemark:String? = null
):Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(arriveTime)
        parcel.writeString(amount)
        // repair uses a presence int, followed by the value only when it is non-null. For example,
        // false writes 1 then 0, and null writes only 0.
        parcel.writeInt(if (repair != null) 1 else 0)
        repair?.let {
            parcel.writeInt(if (it)1 else 0)
        }
        // writeStringList accepts a null list, and createStringArrayList then returns null, so
        // missing picture lists come back as null rather than empty.
        parcel.writeStringList(arrivePicture)
        parcel.writeStringList(amountPicture)
        parcel.writeString(authType)
        parcel.writeString(notRepairType)
        parcel.writeString(notRepairRemark)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RescueArriveConfirmInfo> {
        override fun createFromParcel(parcel: Parcel): RescueArriveConfirmInfo {
            return RescueArriveConfirmInfo(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<RescueArriveConfirmInfo?> {
            return arrayOfNulls(size)
        }
    }
}
