/*
 * Describes a vehicle record with name, phone, plate, purchase date, age, id, VIN and install
 * status, and parcels its nine fields. writeToParcel and the Parcel constructor must keep the same
 * order, with vehicleId going through writeValue so that null is kept while the other eight are
 * strings.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class VehicleInfo(
    val name: String?,
    val phone: String?,
    val plateNumber: String?,
    val purchaseDate: String?,
    val vehicleAge: String?,
    val vehicleId: Int?,
    val verbose: String?,
    val vin: String?,
    val installStatus: String?,
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString()
    ) {}

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(phone)
        dest.writeString(plateNumber)
        dest.writeString(purchaseDate)
        dest.writeString(vehicleAge)
        dest.writeValue(vehicleId)
        dest.writeString(verbose)
        dest.writeString(vin)
        dest.writeString(installStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * installStatus is a String, so a check against TYPE_HARDWARE_INSTALLED is a string
     * comparison; null or any other value does not match.
     */
    companion object {

        /** 硬件已安装. */
        const val TYPE_HARDWARE_INSTALLED = "1"

        @JvmField
        val CREATOR: Parcelable.Creator<VehicleInfo> = object : Parcelable.Creator<VehicleInfo> {
            override fun createFromParcel(source: Parcel): VehicleInfo {
                return VehicleInfo(source)
            }

            override fun newArray(size: Int): Array<VehicleInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
