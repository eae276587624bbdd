/*
 * Carries the next maintenance mileage, date and status and writes them into an Android Parcel by
 * hand. writeToParcel and createFromParcel must use the same field order: a presence int for
 * mileage, then the double only if it is present, then the two strings. CREATOR is the static
 * field that Android's Parcelable mechanism looks up to rebuild instances.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchVehicleMaintenanceInfo(
    /**
     * 保养下次里程数
     */
    val nextMaintenanceMileage: Double? = null,
    /**
     * 保养下次日期
     */
    val nextMaintenanceDate: String? = null,
    /**
     * 保养状态
     */
    val maintenanceStatus: String? = null
) : Parcelable {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<SearchVehicleMaintenanceInfo> = ParcelCreator()
	}

	class ParcelCreator : Parcelable.Creator<SearchVehicleMaintenanceInfo> {
		override fun createFromParcel(parcel: Parcel): SearchVehicleMaintenanceInfo = SearchVehicleMaintenanceInfo(
				if (parcel.readInt() == 0) {
					null
				} else {
					parcel.readDouble()
				},
				parcel.readString(),
				parcel.readString())
		override fun newArray(size: Int): Array<SearchVehicleMaintenanceInfo?> = kotlin.arrayOfNulls(size)
	}

	override fun describeContents(): Int = 0
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// A 0 flag means the mileage is null and no double follows. For example, 12000.0 writes 1
		// and then 12000.0.
		parcel.writeInt(if (nextMaintenanceMileage == null) 0 else 1)
		if (nextMaintenanceMileage != null) {
			parcel.writeDouble(nextMaintenanceMileage)
		}
		parcel.writeString(nextMaintenanceDate)
		parcel.writeString(maintenanceStatus)
	}
}
