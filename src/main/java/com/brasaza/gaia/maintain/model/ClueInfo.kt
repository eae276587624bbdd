/*
 * Carries one maintenance-reminder clue record and lets Android pass it between components as a
 * Parcel. The secondary constructor rebuilds an instance by reading fields in exactly the order
 * writeToParcel writes them, and CREATOR hands that constructor to the framework, so the two field
 * sequences must stay aligned.
 */
package com.brasaza.gaia.maintain.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class ClueInfo(
    val bookingOrderId: Int?,
    val createTime: String?,
    val id: String?,
    val handleStatus: Int?,
    val handleTime: String?,
    val delayHandleTime: String?,
    val handleUserName: String?,
    val handleUserPhone: String?,
    val remindRuleHistory: String?,
    val ignoreType: String?,
    val nextMaintenanceDate: String?,
    val nextMaintenanceMileage: String?,
    val status: Int?,
    val remindReason: Int,
    val operatorName: String?
) : Parcelable {

    companion object {
        const val TYPE_MILE_EXPIRE = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<ClueInfo> {
            override fun createFromParcel(source: Parcel): ClueInfo = ClueInfo(source)
            override fun newArray(size: Int): Array<ClueInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Nullable Int fields go through readValue so that a written null comes back as null;
     * remindReason is non-null, so its readValue result is cast straight to Int.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int,
        source.readString()
    )

    override fun describeContents(): Int = 0

    /**
     * Adding, removing or reordering a write here without the matching change in the Parcel
     * constructor shifts every later field and corrupts or breaks the read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(bookingOrderId)
        writeString(createTime)
        writeString(id)
        writeValue(handleStatus)
        writeString(handleTime)
        writeString(delayHandleTime)
        writeString(handleUserName)
        writeString(handleUserPhone)
        writeString(remindRuleHistory)
        writeString(ignoreType)
        writeString(nextMaintenanceDate)
        writeString(nextMaintenanceMileage)
        writeValue(status)
        writeValue(remindReason)
        writeString(operatorName)
    }
}
