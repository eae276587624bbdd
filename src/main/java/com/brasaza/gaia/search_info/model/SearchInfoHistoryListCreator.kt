/*
 * Reads the flag, count and entries written by SearchInfoHistoryList.writeToParcel and rebuilds
 * the list, or null when the flag was 0.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

class SearchInfoHistoryListCreator : Parcelable.Creator<SearchInfoHistoryList> {
    override fun createFromParcel(parcel: Parcel): SearchInfoHistoryList {
        // Any nonzero flag counts as present, and only 0 yields a null list.
        val parcelList: MutableList<SearchInfoHistory>? = if (parcel.readInt() != 0) {
            // The second int is the count, and the lambda runs once per index in order; for
            // example, the sequence 1, 2 followed by two entries gives a two-item list.
            MutableList(parcel.readInt()) {
                SearchInfoHistory.CREATOR.createFromParcel(parcel)
            }
        } else {
            null
        }
        return SearchInfoHistoryList(parcelList)
    }

    override fun newArray(size: Int): Array<SearchInfoHistoryList?> {
        return arrayOfNulls(size)
    }
}
