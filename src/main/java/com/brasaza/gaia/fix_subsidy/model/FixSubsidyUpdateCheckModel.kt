/*
 * Carries a list of certificate strings and an amount string, and makes them Parcelable by hand.
 * writeToParcel writes the list and then the string, and CREATOR builds a new instance by reading
 * them back in the same order.
 */
package com.brasaza.gaia.fix_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class FixSubsidyUpdateCheckModel(
    var repairCertificate:List<String>? = null,
    var repairAmount:String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(repairCertificate)
        parcel.writeString(repairAmount)
    }

    companion object CREATOR : Parcelable.Creator<FixSubsidyUpdateCheckModel> {
        override fun createFromParcel(parcel: Parcel):
                FixSubsidyUpdateCheckModel {
            // Reads happen in the order they were written: the list first, then the amount.
            // Swapping either side alone would misread the parcel.
            return FixSubsidyUpdateCheckModel(
                parcel.createStringArrayList(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<FixSubsidyUpdateCheckModel?> {
            return arrayOfNulls(size)
        }
    }

}
