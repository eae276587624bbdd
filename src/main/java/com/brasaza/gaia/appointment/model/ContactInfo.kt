/*
 * Parcelable contact holding a name and a list of Vehicle entries.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class ContactInfo(
		var name: String? = "",
		var vehicleInfos: MutableList<Vehicle>? = null
) : Parcelable {
	/**
	 * Reads the name and then the vehicles, matching writeToParcel; the list is built with
	 * Vehicle.CREATOR.
	 */
	constructor(parcel: Parcel) : this(
			parcel.readString(),
			parcel.createTypedArrayList(Vehicle.CREATOR)
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(name)
		parcel.writeTypedList(vehicleInfos)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Naming the companion CREATOR gives Android the static field it needs to rebuild ContactInfo
	 * from a Parcel.
	 */
	companion object CREATOR : Parcelable.Creator<ContactInfo> {
		override fun createFromParcel(parcel: Parcel): ContactInfo {
			return ContactInfo(parcel)
		}

		override fun newArray(size: Int): Array<ContactInfo?> {
			return arrayOfNulls(size)
		}
	}
}
