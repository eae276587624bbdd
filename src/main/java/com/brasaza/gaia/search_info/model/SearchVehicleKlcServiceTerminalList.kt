/*
 * Describes one terminal entry that can be sent through a Parcel and shown as a row of type 2 in a
 * multi-item list adapter. writeToParcel writes the nullable id behind a presence flag, then the
 * four strings. CREATOR reads the values back in that same order.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class SearchVehicleKlcServiceTerminalList(
        val id: Long? = null,
        val name: String? = null,
        val model: String? = null,
        val manufacturerModel: String? = null,
        val status: String? = null
) : Parcelable, MultiItemEntity {
    override fun describeContents(): Int = 0

    /**
     * Type 2 sets these rows apart from SearchVehicleKlcServiceTitle rows, which return 1, so an
     * adapter mixing both can choose a layout for each row.
     */
    override fun getItemType(): Int {
        return 2
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Long can't be written as null, so a 1 or 0 flag goes first and the reader only calls
        // readLong when it sees 1.
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeLong(id)
        } else {
            parcel.writeInt(0)
        }
        // writeString accepts null and readString returns it, so no flag is needed here; the order
        // name, model, manufacturerModel, status must match the reads below.
        parcel.writeString(name)
        parcel.writeString(model)
        parcel.writeString(manufacturerModel)
        parcel.writeString(status)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchVehicleKlcServiceTerminalList> =
                object : Parcelable.Creator<SearchVehicleKlcServiceTerminalList> {
                    override fun createFromParcel(parcel: Parcel): SearchVehicleKlcServiceTerminalList {
                        return SearchVehicleKlcServiceTerminalList(
                                if (parcel.readInt() == 0) {
                                    null
                                } else {
                                    val _tmpId: Long
                                    _tmpId = parcel.readLong()
                                    _tmpId
                                },
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString()
                        )
                    }

                    override fun newArray(size: Int): Array<SearchVehicleKlcServiceTerminalList?> =
                            kotlin.arrayOfNulls(size)
                }
    }
}
