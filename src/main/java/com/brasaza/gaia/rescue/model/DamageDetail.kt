/*
 * Parcels a desc and a position as two nullable strings, with desc first. The secondary Parcel
 * constructor reads them in the same order that writeToParcel writes them, and CREATOR reaches
 * that constructor through parseParcel.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DamageDetail(
  var desc: String? = null,
    var position: String? = null,
) : Parcelable {
    constructor(source: Parcel) : this(source.readString(), source.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.desc)
        dest.writeString(this.position)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DamageDetail> = object : Parcelable.Creator<DamageDetail> {
            override fun newArray(size: Int): Array<DamageDetail?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): DamageDetail {
                return parseParcel(source)
            }

            fun parseParcel(source: Parcel): DamageDetail {
                return DamageDetail(source)
            }
        }
    }
}
