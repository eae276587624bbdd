/*
 * Holds whether a valid order exists plus the next maintenance date and mileage, and parcels them
 * in a fixed order: the boolean and the mileage go through writeValue so that nulls are kept, and
 * the date goes through writeString.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class NextMaintainData(
    val hasValidOrder: Boolean?,
    val nextMaintenanceDate: String?,
    val nextMaintenanceMileage: Double?,
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Boolean? is written with writeValue rather than writeBoolean, which cannot record null;
        // the constructor reads it back first.
        dest.writeValue(hasValidOrder)
        dest.writeString(nextMaintenanceDate)
        dest.writeValue(nextMaintenanceMileage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NextMaintainData> = object : Parcelable.Creator<NextMaintainData> {
            override fun createFromParcel(source: Parcel): NextMaintainData {
                return NextMaintainData(source)
            }

            override fun newArray(size: Int): Array<NextMaintainData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
