package com.brasaza.gaia.qrcode.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Answer to a subsidy check. An empty failReason means the check passed; id is the created
 * subsidy record, opened by the detail page of its equityType.
 */
@Keep
data class SubsidyCheckResult(
    val id: String? = null,
    val equityType: String? = null,
    val failReason: String? = null,
    val maxDeduction: Double? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readDouble() else null
    )

    /**
     * maxDeduction is a presence flag followed by the value, read back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(equityType)
        parcel.writeString(failReason)
        maxDeduction?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubsidyCheckResult> {
        override fun createFromParcel(parcel: Parcel): SubsidyCheckResult {
            return SubsidyCheckResult(parcel)
        }

        override fun newArray(size: Int): Array<SubsidyCheckResult?> {
            return arrayOfNulls(size)
        }
    }
}
