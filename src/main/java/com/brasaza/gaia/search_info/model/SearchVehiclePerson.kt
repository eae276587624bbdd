/*
 * Carries a person bound to a vehicle through an Android Parcel, including bind and unbind times,
 * binding status and whether unbinding is allowed. It also acts as a multi-type list item. Reads
 * mirror writes by position: eight strings, then the nullable Boolean encoded as one or two ints.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class SearchVehiclePerson(
	val customerOrgId: String? = null,
	val cusVclOrgId: String? = null,
	val name: String? = null,
	val phone: String? = null,
	val source: String? = null,
	val bindTime: String? = null,
	val unBindTime: String? = null,
	val cusVclBindStatus: String? = null,
	val canUnbind: Boolean? = null
) : Parcelable, MultiItemEntity {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<SearchVehiclePerson> = ParcelCreator()
	}

	class ParcelCreator : Parcelable.Creator<SearchVehiclePerson> {
		override fun createFromParcel(parcel: Parcel): SearchVehiclePerson = SearchVehiclePerson(
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				if (parcel.readInt() == 0) {
					null
				} else {
					// Any nonzero second int reads back as true.
					parcel.readInt() != 0
				})
		override fun newArray(size: Int): Array<SearchVehiclePerson?> = kotlin.arrayOfNulls(size)
	}

	override fun describeContents(): Int = 0
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(customerOrgId)
		parcel.writeString(cusVclOrgId)
		parcel.writeString(name)
		parcel.writeString(phone)
		parcel.writeString(source)
		parcel.writeString(bindTime)
		parcel.writeString(unBindTime)
		parcel.writeString(cusVclBindStatus)
		// The nullable Boolean is written as a presence int and then a value int. Null writes 0,
		// true writes 1 then 1, and false writes 1 then 0.
		if (canUnbind != null) {
			parcel.writeInt(1)
			parcel.writeInt(if (canUnbind) 1 else 0)
		} else {
			parcel.writeInt(0)
		}
	}

	/**
	 * Every instance reports item type 1, so the adapter treats all persons as the same view type.
	 */
	override fun getItemType(): Int = 1
}
