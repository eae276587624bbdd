/*
 * Search category enum that parcels itself as its constant name; SearchInfoHistoryTypeCreator
 * turns that name back into a constant.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
enum class SearchInfoHistoryType(val key: String) : Parcelable {
    /**
     * Each key string matches its constant name.
     */
    PERSON("PERSON"),
    VEHICLE("VEHICLE");

    companion object {
        @JvmField
        val CREATOR = SearchInfoHistoryTypeCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the constant name rather than key, so renaming a constant changes the parcelled
        // value.
        parcel.writeString(name)
    }
}
