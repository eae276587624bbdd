/*
 * Carries a correction request's certificate strings and repair amount, and makes them Parcelable
 * by hand, writing the list and then the amount and reading them back in that same order.
 */
package com.brasaza.gaia.repair_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * 维修补助 - 修正申请模型
 */
@Keep
data class RepairSubsidyUpdateCheckModel(

        /**
         * 维修凭证
         */
        var repairCertificate: MutableList<String>? = null,

        /**
         * 维修金额
         */
        var repairAmount: String? = null
) : Parcelable {

        /**
         * The write order here must match the read order in createFromParcel, or the amount would
         * be read as part of the list.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeStringList(repairCertificate)
                parcel.writeString(repairAmount)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * Naming the companion CREATOR exposes the static field that Android looks up to rebuild
         * instances.
         */
        companion object CREATOR : Parcelable.Creator<RepairSubsidyUpdateCheckModel> {
                override fun createFromParcel(parcel: Parcel): RepairSubsidyUpdateCheckModel {
                        return RepairSubsidyUpdateCheckModel(
                                parcel.createStringArrayList(),
                                parcel.readString())
                }

                override fun newArray(size: Int): Array<RepairSubsidyUpdateCheckModel?> {
                        return arrayOfNulls(size)
                }
        }
}
