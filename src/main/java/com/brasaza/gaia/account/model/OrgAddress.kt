/*
 * Describes an organisation's location (region, address text, coordinates and a further id) and
 * carries it across Android Parcels. writeToParcel and CREATOR.createFromParcel form a matched
 * pair. Fields go in a fixed order: strings are written directly, and each nullable Double is
 * written as a presence int, followed by the value only when present. equals and hashCode cover
 * the same six properties, with the coordinates compared as boxed values.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class OrgAddress(
    var regionId: String? = null,
    var regionName: String? = null,
    var addr: String? = null,
    var longitude: Double? = null,
    var latitude: Double? = null,
    var poiId: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(regionId)
        parcel.writeString(regionName)
        parcel.writeString(addr)
        // A 1 marker comes before a present longitude, while a null writes only a 0, so the reader
        // must test the marker before calling readDouble.
        longitude?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        latitude?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(poiId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OrgAddress

        if (regionId != other.regionId) return false
        if (regionName != other.regionName) return false
        if (addr != other.addr) return false
        // Compared as objects so that boxed Double.equals semantics apply
        if (longitude as Any? != other.longitude) return false
        if (latitude as Any? != other.latitude) return false
        if (poiId != other.poiId) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode extension yields 0 for a null regionId, which matches the ?:
        // 0 used for the other fields.
        var result = regionId.hashCode()
        result = 31 * result + (regionName?.hashCode() ?: 0)
        result = 31 * result + (addr?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (poiId?.hashCode() ?: 0)
        return result
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Parcelable unmarshalling
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<OrgAddress> {
        override fun createFromParcel(parcel: Parcel): OrgAddress {
            return OrgAddress(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<OrgAddress?> {
            return arrayOfNulls(size)
        }
    }
}
