/*
 * Describes an organisation with its id, name, tags, type, two status flags and an optional
 * OrgAddress, and carries it across Android Parcels. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order, and each nullable Boolean and the address is preceded
 * by a presence int. The address is written inline through OrgAddress.writeToParcel rather than as
 * a tagged Parcelable, so the reader calls OrgAddress.createFromParcel directly at the same
 * position.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Organization(
    var orgId: String? = null,
    var orgName: String? = null,
    var tags: String? = null,
    var orgType: String? = null,
    var active: Boolean? = null,
    var infoSet: Boolean? = null,
    var address: OrgAddress? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orgId)
        parcel.writeString(orgName)
        parcel.writeString(tags)
        parcel.writeString(orgType)
        // Three states fit in at most two ints: true writes 1,1, false writes 1,0 and null writes
        // a single 0.
        active?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        infoSet?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        // The address's own field sequence is nested here, so any change to OrgAddress's parcel
        // layout changes this layout too.
        address?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Organization

        if (orgId != other.orgId) return false
        if (orgName != other.orgName) return false
        if (tags != other.tags) return false
        if (orgType != other.orgType) return false
        if (active != other.active) return false
        if (infoSet != other.infoSet) return false
        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        // orgId may be null, and the nullable hashCode extension returns 0 in that case.
        var result = orgId.hashCode()
        result = 31 * result + (orgName?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        result = 31 * result + (orgType?.hashCode() ?: 0)
        result = 31 * result + (active?.hashCode() ?: 0)
        result = 31 * result + (infoSet?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        return result
    }

    companion object CREATOR : Parcelable.Creator<Organization> {
        override fun createFromParcel(parcel: Parcel): Organization {
            // The reads mirror the writes: for active, a first int of 0 means null, and otherwise
            // the next int decides true or false.
            return Organization(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) OrgAddress.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Organization?> {
            return arrayOfNulls(size)
        }
    }
}
