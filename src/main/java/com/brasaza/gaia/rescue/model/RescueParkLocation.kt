/*
 * Describes a parking location for transfer through a Parcel: a name, coordinates, distance,
 * count, time, an enum type and a tag index, all optional. writeToParcel and ParcelCreator must
 * agree on the field order and on which fields carry a presence flag.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueParkLocation(
        var name: String? = null,
        var longitude: Double? = null,
        var latitude: Double? = null,
        var distance: Double? = null,
        var parkCount: Int? = null,
        var parkTime: String? = null,
        var parkType: RescueParkType? = null,
        var tagIndex: Int? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings go straight to writeString, which keeps null. Numbers and the enum get a 1/0 flag
     * first: longitude = 12.5 writes 1 then 12.5, while a null latitude writes only 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        if (longitude != null) {
            dest.writeInt(1)
            dest.writeDouble(longitude!!)
        } else {
            dest.writeInt(0)
        }
        if (latitude != null) {
            dest.writeInt(1)
            dest.writeDouble(latitude!!)
        } else {
            dest.writeInt(0)
        }
        if (distance != null) {
            dest.writeInt(1)
            dest.writeDouble(distance!!)
        } else {
            dest.writeInt(0)
        }
        if (parkCount != null) {
            dest.writeInt(1)
            dest.writeInt(parkCount!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(parkTime)
        if (parkType != null) {
            dest.writeInt(1)
            // The enum is stored by its constant name, so renaming a RescueParkType constant stops
            // parcels written with the old name from being read back.
            dest.writeString(parkType?.name)
        } else {
            dest.writeInt(0)
        }
        if (tagIndex != null) {
            dest.writeInt(1)
            dest.writeInt(tagIndex!!)
        } else {
            dest.writeInt(0)
        }
    }

    class ParcelCreator : Parcelable.Creator<RescueParkLocation> {
        override fun createFromParcel(source: Parcel): RescueParkLocation {
            // Reads the fields in exactly the order they were written. The parkType branch turns
            // the stored name back into a constant with valueOf, which requires the name to match
            // an existing RescueParkType constant.
            return RescueParkLocation(
                    source.readString(),
                    if (source.readInt() != 0) source.readDouble() else null,
                    if (source.readInt() != 0) source.readDouble() else null,
                    if (source.readInt() != 0) source.readDouble() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    if (source.readInt() != 0) RescueParkType.valueOf(source.readString()!!) else null,
                    if (source.readInt() != 0) source.readInt() else null)
        }

        override fun newArray(size: Int): Array<out RescueParkLocation?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
