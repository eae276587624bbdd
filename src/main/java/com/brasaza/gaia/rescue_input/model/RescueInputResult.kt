/*
 * Holds one clue record of nine nullable strings and a nullable selection flag, and flattens it
 * into an Android Parcel field by field. createFromParcel rebuilds it by reading the strings in
 * constructor order. Any new field must be placed at the same position in both methods.
 */
package com.brasaza.gaia.rescue_input.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueInputResult(
    val id: String? = null,
    val contactPhone: String? = null,
    val contactPerson: String? = null,
    val messageType: String? = null,
    val status: String? = null,
    val occurTime: String? = null,
    val collisionAddress: String? = null,
    val followRemark: String? = null,
    val followType: String? = null,
    var viewIsChecked: Boolean? = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(contactPhone)
        parcel.writeString(contactPerson)
        parcel.writeString(messageType)
        parcel.writeString(status)
        parcel.writeString(occurTime)
        parcel.writeString(collisionAddress)
        parcel.writeString(followRemark)
        parcel.writeString(followType)
        // The nullable Boolean is written as a presence flag plus a value: true writes 1,1, false
        // writes 1,0 and null writes a lone 0.
        val checked = viewIsChecked
        if (checked != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (checked) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<RescueInputResult> {

        override fun createFromParcel(parcel: Parcel): RescueInputResult {
            // The nine string reads follow the order used by writeToParcel. The last argument
            // reads the presence flag first and only then the value, mapping any nonzero value to
            // true.
            return RescueInputResult(
                parcel.readString(),parcel.readString(),parcel.readString(),
                parcel.readString(),parcel.readString(),parcel.readString(),
                parcel.readString(),parcel.readString(),parcel.readString(),
                (if (parcel.readInt() != 0) parcel.readInt()?.let { if (it == 0) false else true } else null)
            )
        }

        override fun newArray(size: Int): Array<RescueInputResult?> {
            return arrayOfNulls(size)
        }
    }
}
