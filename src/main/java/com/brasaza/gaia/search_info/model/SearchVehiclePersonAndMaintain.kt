/*
 * Holds a vehicle's maintenance info, owner, customer list and an optional edit flag, and moves
 * them through an Android Parcel. It also reports list item type 0 for MultiItemEntity-based
 * lists. writeToParcel writes the fields in a fixed order. Each field is preceded by an int
 * presence marker, 1 when present and 0 when null. PersonAndMaintainCreator reads the same markers
 * in the same order, so the two methods must always change together.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 维保和物主联系人的情况
 *
 */
@Keep
data class SearchVehiclePersonAndMaintain(
    val maintenanceInfo: SearchVehicleMaintenanceInfo? = null,
    val vehicleOwner: SearchVehicleOwner? = null,
    val customers: List<SearchVehiclePerson>? = null,
    var canEditMaintain: Boolean? = null
) :
    Parcelable, MultiItemEntity {
    /**
     * Item type 0 separates this entry from the other MultiItemEntity rows in the same list; the
     * subsidy entry uses 3.
     */
    override fun getItemType() = 0
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (maintenanceInfo != null) {
            parcel.writeInt(1)
            // Nested objects are written inline with their own writeToParcel, with no class name,
            // so the creator must call that type's CREATOR directly.
            maintenanceInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (vehicleOwner != null) {
            parcel.writeInt(1)
            vehicleOwner.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // A customer list is written as marker, count, then each person's bytes. For example, two
        // customers give 1, 2, person, person. An empty list writes 1, 0 and reads back as an
        // empty list, not null.
        if (customers != null) {
            parcel.writeInt(1)
            parcel.writeInt(customers.size)
            customers.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        // The nullable Boolean takes two ints, so null, false and true are written as 0, then 1 0,
        // then 1 1.
        if (canEditMaintain != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (canEditMaintain!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class PersonAndMaintainCreator : Parcelable.Creator<SearchVehiclePersonAndMaintain> {
        override fun createFromParcel(parcel: Parcel): SearchVehiclePersonAndMaintain {
            var maintain: SearchVehicleMaintenanceInfo? = null
            if (parcel.readInt() != 0) {
                maintain = SearchVehicleMaintenanceInfo.CREATOR.createFromParcel(parcel) as SearchVehicleMaintenanceInfo
            }

            var carOwn: SearchVehicleOwner? = null
            if (parcel.readInt() != 0) {
                carOwn = SearchVehicleOwner.CREATOR.createFromParcel(parcel) as SearchVehicleOwner
            }

            var customers: ArrayList<SearchVehiclePerson>? = null
            if (parcel.readInt() != 0) {
                val length = parcel.readInt()
                // The count read from the parcel sizes the list, and the loop consumes exactly
                // that many person records.
                customers = ArrayList(length)
                for (i in 0 until length) {
                    customers.add(SearchVehiclePerson.CREATOR.createFromParcel(parcel) as SearchVehiclePerson)
                }
            }

            var canEditMaintain: Boolean? = null
            if (parcel.readInt() != 0) {
                canEditMaintain = parcel.readInt() != 0
            }

            return SearchVehiclePersonAndMaintain(maintain, carOwn, customers, canEditMaintain)
        }

        override fun newArray(size: Int): Array<SearchVehiclePersonAndMaintain?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = PersonAndMaintainCreator()
    }
}
