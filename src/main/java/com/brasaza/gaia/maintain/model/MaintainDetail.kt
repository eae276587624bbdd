/*
 * Groups an optional clue, maintenance record and vehicle record into one Parcelable, handing each
 * part's serialization to that part's own Parcelable implementation in a fixed order.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class MaintainDetail(
    val clueInfo: ClueInfo?,
    val maintenanceInfo: MaintenanceInfo?,
    val vehicleInfo: VehicleInfo?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MaintainDetail> {
            override fun createFromParcel(source: Parcel): MaintainDetail = MaintainDetail(source)
            override fun newArray(size: Int): Array<MaintainDetail?> = arrayOfNulls(size)
        }
    }

    /**
     * Each nested object is read with its own class's loader, in the same order writeToParcel
     * writes them; a part written as null reads back as null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable(ClueInfo::class.java.classLoader),
        source.readParcelable(MaintenanceInfo::class.java.classLoader),
        source.readParcelable(VehicleInfo::class.java.classLoader)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(clueInfo, 0)
        writeParcelable(maintenanceInfo, 0)
        writeParcelable(vehicleInfo, 0)
    }
}
