/*
 * Carries an owner's name, phone, owner type and card details through an Android Parcel as five
 * nullable strings. createFromParcel reads them by position, so its argument order must match the
 * write order in writeToParcel: name, phone, ownerType, cardType, cardNumber.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchVehicleOwner(
    val name: String? = null,
    val phone: String? = null,
    val ownerType: String? = null,
    val cardType: String? = null,
    val cardNumber: String? = null
) : Parcelable {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<SearchVehicleOwner> = ParcelCreator()
	}

	class ParcelCreator : Parcelable.Creator<SearchVehicleOwner> {
		override fun createFromParcel(parcel: Parcel): SearchVehicleOwner = SearchVehicleOwner(
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString())
		override fun newArray(size: Int): Array<SearchVehicleOwner?> = kotlin.arrayOfNulls(size)
	}

	override fun describeContents(): Int = 0
	/**
	 * Reordering these writes without changing the reads would swap fields silently, because the
	 * strings carry no names.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(name)
		parcel.writeString(phone)
		parcel.writeString(ownerType)
		parcel.writeString(cardType)
		parcel.writeString(cardNumber)
	}
}
