/*
 * Carries repair certificate strings and a repair amount as a Parcelable so the object can travel
 * between Android components. writeToParcel and CREATOR must stay in step: the list is written and
 * read first, then the amount.
 */
package com.brasaza.gaia.window_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class WindowSubsidyUpdateCheckModel(
    // 维修凭证
    var repairCertificate: List<String>? = null,
    // 维修金额
    var repairAmount :String? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(this.repairCertificate)
        parcel.writeString(this.repairAmount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WindowSubsidyUpdateCheckModel> =
            object : Parcelable.Creator<WindowSubsidyUpdateCheckModel> {
                // Reads the fields in the exact order writeToParcel wrote them; swapping the two
                // reads would put the wrong data in each field.
                override fun createFromParcel(source: Parcel): WindowSubsidyUpdateCheckModel =
                    WindowSubsidyUpdateCheckModel(
                        source.createStringArrayList(),
                        source.readString(),
                    )

                override fun newArray(size: Int): Array<WindowSubsidyUpdateCheckModel?> =
                    arrayOfNulls(size)
            }
    }
}
