/*
 * Holds two optional lists, terminals and nested equity (subsidy) groups, and copies them through
 * an Android Parcel. writeToParcel and CREATOR.createFromParcel must use the same layout in the
 * same order. Each list starts with a presence int and then a size. Each element is written and
 * read through its own class's writeToParcel and CREATOR. The equity list holds lists, so each
 * inner list also carries its own size ahead of its elements.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchVehicleKlcServiceList(
        val terminalList: List<SearchVehicleKlcServiceTerminalList>? = null,
        val equityList: List<List<SearchVehicleSubsidy>>? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag of 1 or 0 lets the reader tell a null list from an empty one: null
        // writes only 0, while an empty list writes 1 and then a size of 0.
        if (terminalList != null) {
            parcel.writeInt(1)
            val _tmpTerminalList = terminalList
            parcel.writeInt(_tmpTerminalList.size)
            _tmpTerminalList.forEach {
                // Elements are written inline with their own writeToParcel, not with
                // writeParcelable, so no class name goes into the parcel and the reader must call
                // the matching CREATOR directly.
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // For a nested value such as [[a,b],[c]], the ints written are 1, 2, 2, then a and b, then
        // 1, then c.
        if (equityList != null) {
            parcel.writeInt(1)
            val _tmpEquityList = equityList
            parcel.writeInt(_tmpEquityList.size)
            _tmpEquityList.forEach {
                val _listitem = it
                // Inner lists may differ in length, so each one gets its own count before its
                // elements.
                parcel.writeInt(_listitem.size)
                _listitem.forEach {
                    it.writeToParcel(parcel, 0)
                }
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchVehicleKlcServiceList> =
                object : Parcelable.Creator<SearchVehicleKlcServiceList> {
                    override fun createFromParcel(parcel: Parcel): SearchVehicleKlcServiceList {
                        // Constructor arguments are evaluated in order, so the terminal list is
                        // read before the equity list, matching writeToParcel; swapping them would
                        // misread every following int.
                        return SearchVehicleKlcServiceList(
                                if (parcel.readInt() == 0) {
                                    null
                                } else {
                                    val _tmpTerminalList: ArrayList<SearchVehicleKlcServiceTerminalList>
                                    val _tmpTerminalList_size = parcel.readInt()
                                    _tmpTerminalList = ArrayList<SearchVehicleKlcServiceTerminalList>(_tmpTerminalList_size)
                                    // The range 1..size is empty when size is 0, so an empty list
                                    // comes back as an empty ArrayList rather than null.
                                    for (_i in 1.._tmpTerminalList_size) {
                                        val _item: SearchVehicleKlcServiceTerminalList
                                        _item = SearchVehicleKlcServiceTerminalList.CREATOR.createFromParcel(parcel)
                                        _tmpTerminalList.add(_item)
                                    }
                                    _tmpTerminalList
                                },
                                if (parcel.readInt() == 0) {
                                    null
                                } else {
                                    val _tmpEquityList: ArrayList<List<SearchVehicleSubsidy>>
                                    val _tmpEquityList_size = parcel.readInt()
                                    _tmpEquityList = ArrayList<List<SearchVehicleSubsidy>>(_tmpEquityList_size)
                                    for (_i in 1.._tmpEquityList_size) {
                                        val _item: List<SearchVehicleSubsidy>
                                        val _itemlist: ArrayList<SearchVehicleSubsidy>
                                        val _itemlist_size = parcel.readInt()
                                        _itemlist = ArrayList<SearchVehicleSubsidy>(_itemlist_size)
                                        // Reads exactly the count written for this inner list
                                        // before the outer loop moves to the next size int.
                                        for (_i in 1.._itemlist_size) {
                                            val _listitem: SearchVehicleSubsidy
                                            _listitem = SearchVehicleSubsidy.CREATOR.createFromParcel(parcel)
                                            _itemlist.add(_listitem)
                                        }
                                        _item = _itemlist
                                        _tmpEquityList.add(_item)
                                    }
                                    _tmpEquityList
                                }
                        )
                    }

                    override fun newArray(size: Int): Array<SearchVehicleKlcServiceList?> = kotlin.arrayOfNulls(size)
                }
    }
}
