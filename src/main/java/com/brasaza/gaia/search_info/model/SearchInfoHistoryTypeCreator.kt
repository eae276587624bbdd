/*
 * Restores a SearchInfoHistoryType from the name string written by its writeToParcel.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

class SearchInfoHistoryTypeCreator : Parcelable.Creator<SearchInfoHistoryType> {
    override fun createFromParcel(parcel: Parcel): SearchInfoHistoryType {
        // A null string fails at !!, and an unknown name fails in valueOf.
        return SearchInfoHistoryType.valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<SearchInfoHistoryType?> {
        return arrayOfNulls(size)
    }

}
