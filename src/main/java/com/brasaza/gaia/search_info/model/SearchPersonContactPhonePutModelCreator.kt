/*
 * Rebuilds SearchPersonContactPhonePutModel by reading the nullable org id and then the contact
 * list, matching the write order.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

class SearchPersonContactPhonePutModelCreator : Parcelable.Creator<SearchPersonContactPhonePutModel> {
    override fun createFromParcel(parcel: Parcel): SearchPersonContactPhonePutModel {
        return SearchPersonContactPhonePutModel(
            parcel.readString(),
            parcel.createStringArrayList()!!
        )
    }

    override fun newArray(size: Int): Array<SearchPersonContactPhonePutModel?> {
        return arrayOfNulls(size)
    }
}
