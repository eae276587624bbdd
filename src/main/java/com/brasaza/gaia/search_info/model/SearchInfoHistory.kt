/*
 * Pairs a search type with its key and flattens both into a Parcel as two strings, which
 * SearchInfoHistoryCreator reads back in the same order.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchInfoHistory(
    var type: SearchInfoHistoryType,
    var searchKey: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = SearchInfoHistoryCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The enum's name is written before the key, and the creator must read them in this exact
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(searchKey)
    }
}
