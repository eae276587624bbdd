/*
 * Carries a push flag, a push time and an insurance company name through a Parcel, written and
 * read back in that fixed order.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueInsurancePushModel(
        val push: Boolean,
        val pushTime: String? = null,
        val insuranceCompany: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // push is written as 1 or 0, and the creator treats any nonzero int as true.
        dest.writeInt(if (push) 1 else 0)
        dest.writeString(pushTime)
        dest.writeString(insuranceCompany)
    }

    class ParcelCreator : Parcelable.Creator<RescueInsurancePushModel> {
        override fun createFromParcel(source: Parcel): RescueInsurancePushModel {
            // The strings need no presence flag, because writeString and readString carry null
            // themselves.
            return RescueInsurancePushModel(source.readInt() != 0, source.readString(), source.readString())
        }

        override fun newArray(size: Int): Array<out RescueInsurancePushModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
