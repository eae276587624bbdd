/*
 * Holds the fields for a new vehicle service booking and lets them travel between Android
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR calls that constructor. Adding, removing or reordering a
 * property therefore needs the same change in both places.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AddNewAppoint(

    var project: Int? = null,
    var phone: String? = null,
    var name: String? = null,
    var vehicleType: String? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var plateNumber: String? = null,
    var vin: String? = null,
    var orderMileage: String? = null,
    var bookingTimeBegin: String? = null,
    var bookingTimeEnd: String? = null,
    var vehicleModel: String? = null,
    var bookingType: Int? = 0,
    var currentMileage: String? = null,
    var indexId: String? = null,
    var arriveTime: String? = null,
    var maintenance: Boolean? = null,
    var smsSend: Boolean? = null
) : Parcelable {
    /**
     * Nullable numbers and booleans are read with readValue plus a cast rather than readInt,
     * because readValue returns the null that writeValue stored. Strings use readString, which
     * also carries null through.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    /**
     * Each write here pairs one-to-one with a read in the Parcel constructor. Shifting one line
     * makes every later field read the wrong slot.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(project)
            writeString(phone)
            writeString(name)
            writeString(vehicleType)
            writeString(vehicleBrand)
            writeString(vehicleSerial)
            writeString(plateNumber)
            writeString(vin)
            writeString(orderMileage)
            writeString(bookingTimeBegin)
            writeString(bookingTimeEnd)
            writeString(vehicleModel)
            writeValue(bookingType)
            writeString(currentMileage)
            writeString(indexId)
            writeString(arriveTime)
            writeValue(maintenance)
            writeValue(smsSend)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddNewAppoint> = object : Parcelable.Creator<AddNewAppoint> {
            override fun createFromParcel(source: Parcel): AddNewAppoint = AddNewAppoint(source)
            override fun newArray(size: Int): Array<AddNewAppoint?> = arrayOfNulls(size)
        }
    }
}
