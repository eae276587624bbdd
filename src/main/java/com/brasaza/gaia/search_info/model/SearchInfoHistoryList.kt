/*
 * Flattens an optional list of history entries into a Parcel as a presence flag, a count and the
 * entries in order; SearchInfoHistoryListCreator reverses this layout.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchInfoHistoryList(
    var list: List<SearchInfoHistory>? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = SearchInfoHistoryListCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 1 marks a present list followed by its size and items, 0 a null list
        if (list != null) {
            dest.writeInt(1)
            // The count must come before the entries so the reader knows how many to read back.
            dest.writeInt(list!!.size)
            for (value in list!!) {
                // Each entry is written inline with no separator, so the layout depends on
                // SearchInfoHistory writing exactly two strings.
                value.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }
}
