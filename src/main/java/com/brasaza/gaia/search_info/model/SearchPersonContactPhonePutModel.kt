/*
 * Carries an optional customer org id and a contact string list through a Parcel, written in that
 * order and read back by SearchPersonContactPhonePutModelCreator.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchPersonContactPhonePutModel(
    val customerOrgId: String?,
    val contacts: List<String>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = SearchPersonContactPhonePutModelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customerOrgId)
        // The list is written after the nullable org id, and the creator depends on this order.
        parcel.writeStringList(contacts)
    }

}
