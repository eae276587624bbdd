/*
 * Holds a user account record whose fields are all nullable, and copies it to and from an Android
 * Parcel by hand. writeToParcel and CREATOR.createFromParcel must handle fields in exactly the
 * same order, because a Parcel carries no field names. Nullable Booleans, businessCard and orgs
 * are each preceded by an int flag: 1 if present, 0 if null. Nested BusinessCard and Organization
 * values are written with their own writeToParcel and read with their own CREATOR, so those
 * formats must match too.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Keeps the class and its members from being removed or renamed by code shrinking.
 */
@Keep
data class UserInfo(
    var id: String? = null,
    var name: String? = null,
    var username: String? = null,
    var phone: String? = null,
    var userCategory: String? = null,
    var hasPassword: Boolean? = null,
    var active: Boolean? = null,
    var businessCard: BusinessCard? = null,
    var lastLoginTime: String? = null,
    var lastLoginOrgId: String? = null,
    var lastLoginMode: String? = null,
    var orgType: String? = null,
    var createTime: String? = null,
    var password: String? = null,
    var lastLoginKey: String? = null,
    var canSwitch: Boolean? = null,
    var orgs: ArrayList<Organization>? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeString(phone)
        parcel.writeString(userCategory)
        // A nullable Boolean becomes one or two ints: true writes 1,1, false writes 1,0, and null
        // writes only 0.
        if (hasPassword != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (hasPassword!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (active != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (active!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // The reader calls BusinessCard.CREATOR only when this flag is nonzero, so the flag must
        // come before the card's own data.
        if (businessCard != null) {
            parcel.writeInt(1)
            businessCard!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(lastLoginTime)
        parcel.writeString(lastLoginOrgId)
        parcel.writeString(lastLoginMode)
        parcel.writeString(orgType)
        parcel.writeString(createTime)
        parcel.writeString(password)
        parcel.writeString(lastLoginKey)
        if (canSwitch != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (canSwitch!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // Writes a flag, then the count, then each Organization in list order. Two orgs give 1, 2,
        // org, org. An empty list writes 1, 0 and reads back as an empty list, not null.
        if (orgs != null) {
            parcel.writeInt(1)
            parcel.writeInt(orgs!!.size)
            for (organization in orgs!!) {
                organization.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                val id = parcel.readString()
                val name = parcel.readString()
                val username = parcel.readString()
                val phone = parcel.readString()
                val userCategory = parcel.readString()
                // The flag is read first, and the value is read only when the flag is nonzero,
                // matching the one-or-two-int layout written above.
                val hasPassword = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
                val active = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
                val businessCard = if (parcel.readInt() != 0) BusinessCard.CREATOR.createFromParcel(parcel) else null
                val lastLoginTime = parcel.readString()
                val lastLoginOrgId = parcel.readString()
                val lastLoginMode = parcel.readString()
                val orgType = parcel.readString()
                val createTime = parcel.readString()
                val password = parcel.readString()
                val lastLoginKey = parcel.readString()
                val canSwitch = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
                var orgs: ArrayList<Organization>? = null
                // The count read here sets the list's initial capacity, and then exactly that many
                // Organization records are read.
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    orgs = ArrayList(size)
                    for (i in 0 until size) {
                        orgs!!.add(Organization.CREATOR.createFromParcel(parcel))
                    }
                }
                return UserInfo(
                    id, name, username, phone, userCategory, hasPassword, active, businessCard,
                    lastLoginTime, lastLoginOrgId, lastLoginMode, orgType, createTime,
                    password, lastLoginKey, canSwitch, orgs
                )
            }

            // Parcelable uses this to build typed arrays whose elements start as null.
            override fun newArray(size: Int): Array<UserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
