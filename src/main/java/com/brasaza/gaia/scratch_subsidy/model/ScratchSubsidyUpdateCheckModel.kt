/*
 * Carries a maintenance-package image list and an amount string, and makes them Parcelable so they
 * can travel in an Intent or Bundle. The writer and the creator must handle the fields in the same
 * order: the list first, then the amount.
 */
package com.brasaza.gaia.scratch_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class ScratchSubsidyUpdateCheckModel(
    var repairCertificate: List<String>? = null,  //保养包图片
    var repairAmount: String? = null,  //金额
) : Parcelable {

    /**
     * writeStringList also accepts a null list, and createStringArrayList then reads it back as
     * null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(repairCertificate)
        parcel.writeString(repairAmount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScratchSubsidyUpdateCheckModel> {
        override fun createFromParcel(parcel: Parcel): ScratchSubsidyUpdateCheckModel {
            // Reads the fields in the order writeToParcel wrote them, so the constructor arguments
            // line up with the fields.
            return ScratchSubsidyUpdateCheckModel(parcel.createStringArrayList(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ScratchSubsidyUpdateCheckModel?> {
            return arrayOfNulls(size)
        }
    }
}
