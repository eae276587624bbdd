/*
 * Holds a list of repair certificates and a repair amount, and makes them Parcelable by hand.
 * writeToParcel writes the list and then the string. UpdateCheckModelCreator reads them back in
 * that same order. The static CREATOR field exposes that creator so Parcel can find it.
 */
package com.brasaza.gaia.discount_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class DiscountSubsidyUpdateCheckModel(
        // 维保凭证
        var repairCertificate: MutableList<String?>? = null,
        // 维保金额
        var repairAmount: String? = null
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(repairCertificate)
        parcel.writeString(repairAmount)
    }

    class UpdateCheckModelCreator : Parcelable.Creator<DiscountSubsidyUpdateCheckModel> {
        /**
         * The reads must follow the write order in writeToParcel, or the list and the amount would
         * be read from the wrong slots.
         */
        override fun createFromParcel(source: Parcel): DiscountSubsidyUpdateCheckModel {
            return DiscountSubsidyUpdateCheckModel(
                    source.createStringArrayList(),
                    source.readString()
            )
        }

        override fun newArray(size: Int): Array<DiscountSubsidyUpdateCheckModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscountSubsidyUpdateCheckModel> = UpdateCheckModelCreator()
    }
}
