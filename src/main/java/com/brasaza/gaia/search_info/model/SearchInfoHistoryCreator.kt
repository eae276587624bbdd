/*
 * Rebuilds a SearchInfoHistory from a Parcel by reading the type name and then the key, mirroring
 * SearchInfoHistory.writeToParcel.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

class SearchInfoHistoryCreator : Parcelable.Creator<SearchInfoHistory> {
    override fun createFromParcel(parcel: Parcel): SearchInfoHistory {
        // valueOf throws IllegalArgumentException for a name that matches no constant, and either
        // !! throws if a null string was read.
        return SearchInfoHistory(
            SearchInfoHistoryType.valueOf(parcel.readString()!!),
            parcel.readString()!!
        )
    }

    override fun newArray(size: Int): Array<SearchInfoHistory?> {
        return arrayOfNulls(size)
    }
}
