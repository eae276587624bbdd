/*
 * Describes a bookable time slot for one service provider with its capacity counts, and is
 * Parcelable so it can travel in an Intent or Bundle.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AppointTime(
    //服务商id
    val orgId: Int? = null,
    //可预约开始时间
    val beginTime: String? = null,
    //可预约结束时间
    val endTime: String? = null,
    //该服务商所有周期内所有可预约车位数
    val allCount: Int? = null,
    //时间段内指定车型可预约车位数
    val vehicleCount: Int? = null,
    //时间段内指定车型已预约车位数
    val bookingCount: Int? = null
): Parcelable{

    /**
     * Remaining slots are vehicleCount minus bookingCount, with null counted as 0. For example, 3
     * and 3 gives 0, which is full, and two nulls are also full.
     */
    fun isFull(): Boolean {
        return (vehicleCount ?: 0) - (bookingCount ?: 0) <= 0
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Ints go through
     * readValue so a null survives the round trip.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(orgId)
        parcel.writeString(beginTime)
        parcel.writeString(endTime)
        parcel.writeValue(allCount)
        parcel.writeValue(vehicleCount)
        parcel.writeValue(bookingCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a static CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AppointTime?> {
        override fun createFromParcel(parcel: Parcel): AppointTime {
            return AppointTime(parcel)
        }

        override fun newArray(size: Int): Array<AppointTime?> {
            return arrayOfNulls(size)
        }
    }

}
