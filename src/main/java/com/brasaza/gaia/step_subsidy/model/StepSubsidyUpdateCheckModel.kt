/*
 * Carries entry and exit times, repair cost, day counts, subsidy amount and certificate paths for
 * one subsidy check, and implements Parcelable so the object can travel between Android
 * components.
 */
package com.brasaza.gaia.step_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class StepSubsidyUpdateCheckModel(
    var enterTime: String? = null,
    var outTime: String? = null,
    var repairAmount: String? = null, //维修费用
    var waitDays: String? = null,
    var subsidyDays: String? = null,
    var subsidyAmount: String? = null, //补助金额
    var repairCertificate: List<String>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the positional constructor arguments read back in
        // createFromParcel; swapping two would silently misassign strings.
        parcel.writeString(enterTime)
        parcel.writeString(outTime)
        parcel.writeString(repairAmount)
        parcel.writeString(waitDays)
        parcel.writeString(subsidyDays)
        parcel.writeString(subsidyAmount)
        parcel.writeStringList(repairCertificate)
    }

    class UpdateCheckModelCreator : Parcelable.Creator<StepSubsidyUpdateCheckModel> {
        override fun createFromParcel(parcel: Parcel): StepSubsidyUpdateCheckModel {
            return StepSubsidyUpdateCheckModel(
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<StepSubsidyUpdateCheckModel?> {
            val tmp = arrayOfNulls<StepSubsidyUpdateCheckModel>(size)
            return tmp
        }
    }

    companion object {
        /**
         * Android looks up a static field named CREATOR when unparcelling, so JvmField exposes it
         * as a plain field rather than a getter.
         */
        @JvmField
        val CREATOR = UpdateCheckModelCreator()
    }
}
