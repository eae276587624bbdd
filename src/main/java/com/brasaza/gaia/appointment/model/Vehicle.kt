/*
 * Carries a vehicle between screens as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order; the nullable Int is written as a 1 or 0 flag, followed by the value
 * only when present, since a Parcel has no null int.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * 车辆信息. vehicleTypeId is the id of the picked vehicle model.
 */
@Keep
data class Vehicle(
    var plateNumber: String? = null,
    var vin: String? = null,
    var color: String? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var vehicleType: String? = null,
    var vehicleTypeId: Int? = null,
    var installStatus: String? = null
) : Parcelable {
    /**
     * Reads in writeToParcel order; vehicleTypeId is a presence flag followed by the value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(plateNumber)
        parcel.writeString(vin)
        parcel.writeString(color)
        parcel.writeString(vehicleBrand)
        parcel.writeString(vehicleSerial)
        parcel.writeString(vehicleType)
        // For example, vehicleTypeId 42 writes 1 then 42 and null writes a single 0; the
        // constructor reads the flag to know whether a second int follows.
        vehicleTypeId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(installStatus)
    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Vehicle> {
        override fun createFromParcel(parcel: Parcel): Vehicle {
            return Vehicle(parcel)
        }

        override fun newArray(size: Int): Array<Vehicle?> {
            return arrayOfNulls(size)
        }
    }
}
