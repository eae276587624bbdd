/*
 * Holds twelve nullable count strings and passes them between Android components as a Parcelable.
 * writeToParcel writes each field in declaration order, and CREATOR.createFromParcel reads them
 * back by position into the primary constructor. The two sequences must match one to one, so
 * adding, removing or reordering a field means changing both together.
 */
package com.brasaza.gaia.main.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class TaskCountResult(val collisionNum: String? = null,
        val bookingNum: String? = null,
        val maintenanceNum: String? = null,
        val arriveRemindNum: String? = null,
        val subsidyRepair: String? = null,
        val subsidyWindow: String? = null,
        val subsidyScratch: String? = null,
        val subsidyDiscount: String? = null,
        val subsidyFix: String? = null,
        val accidentVehicleNum: String? = null,
        val travelSubsidy: String? = null,
        val unconfirmedSms: String? = null
) : Parcelable {

    /**
     * Parcel.writeString accepts null, so a missing count is written as null and comes back as
     * null rather than as an empty string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(collisionNum)
        parcel.writeString(bookingNum)
        parcel.writeString(maintenanceNum)
        parcel.writeString(arriveRemindNum)
        parcel.writeString(subsidyRepair)
        parcel.writeString(subsidyWindow)
        parcel.writeString(subsidyScratch)
        parcel.writeString(subsidyDiscount)
        parcel.writeString(subsidyFix)
        parcel.writeString(accidentVehicleNum)
        parcel.writeString(travelSubsidy)
        parcel.writeString(unconfirmedSms)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskCountResult> {
        override fun createFromParcel(parcel: Parcel): TaskCountResult {
            // The reads are positional: the first readString fills collisionNum and the twelfth
            // fills unconfirmedSms, mirroring the write order above.
            return TaskCountResult(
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
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<TaskCountResult?> {
            return arrayOfNulls(size)
        }
    }
}
