/*
 * Carries maintenance figures (remaining days, dates and mileages) and makes them Parcelable so
 * they can travel in an Android Parcel. writeToParcel writes the six fields in declared order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class MaintenanceInfo(
    val residualDay: String?,
    val maintenanceDate: String?,
    val maintenanceMileage: Double?,
    val nowMileage: Double?,
    val remindMaintenanceMileage: Double?,
    val residualMileage: Double?,
) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly, since a Parcel has no field names;
     * readValue returns null where null was written, so missing mileages survive the round trip.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(residualDay)
        dest.writeString(maintenanceDate)
        dest.writeValue(maintenanceMileage)
        dest.writeValue(nowMileage)
        dest.writeValue(remindMaintenanceMileage)
        dest.writeValue(residualMileage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MaintenanceInfo> = object : Parcelable.Creator<MaintenanceInfo> {
            override fun createFromParcel(source: Parcel): MaintenanceInfo {
                return MaintenanceInfo(source)
            }

            override fun newArray(size: Int): Array<MaintenanceInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
