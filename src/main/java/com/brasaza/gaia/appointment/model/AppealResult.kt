/*
 * Carries an appeal outcome and its message between Android components as a Parcelable. Both
 * nullable strings are written to a Parcel and read back in the same order.
 */
package com.brasaza.gaia.appointment.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AppealResult(val appealResult:String? = null,val appealMsg:String? = null):Parcelable {
    /**
     * Fields are read in the order writeToParcel writes them. Swapping either side would put the
     * message into appealResult.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(appealResult)
        writeString(appealMsg)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppealResult> = object : Parcelable.Creator<AppealResult> {
            override fun createFromParcel(source: Parcel): AppealResult = AppealResult(source)
            override fun newArray(size: Int): Array<AppealResult?> = arrayOfNulls(size)
        }
    }
}
