/*
 * Carries one window subsidy record, with every field nullable, and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the fields in declaration order, and
 * CREATOR.createFromParcel reads them back by position in that same order. The two sequences must
 * change together: adding, removing or reordering a field in only one of them shifts every later
 * value. Only the owner name and phone are var, so they alone can change after construction.
 */
package com.brasaza.gaia.window_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class WindowSubsidyModel(
    val id: String? = null,
    val recordNo: String? = null,
    val vin: String? = null,
    val vehicleBrand: String? = null,
    val vehicleSerial: String? = null,
    val vehicleType: String? = null,
    var vehicleOwnerName: String? = null,
    var vehicleOwnerPhone: String? = null,
    val plateNumber: String? = null,
    val submitterName: String? = null,
    val submitterPhone: String? = null,
    val submitTime: String? = null,
    val checkTime: String? = null,
    val checkType: String? = null,
    val repairAmount: String? = null,
    val repairCertificate: MutableList<String>? = null,
    val authType: String? = null,
    val maxDeduction: Double? = null,
    val status: String? = null,
    val settleTime: String? = null,
    val settleWay: String? = null,
    val settleType: String? = null,
    val rejectReason: String? = null
) : Parcelable {

    /**
     * writeString also encodes null, so an absent text field comes back as null rather than an
     * empty string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(recordNo)
        parcel.writeString(vin)
        parcel.writeString(vehicleBrand)
        parcel.writeString(vehicleSerial)
        parcel.writeString(vehicleType)
        parcel.writeString(vehicleOwnerName)
        parcel.writeString(vehicleOwnerPhone)
        parcel.writeString(plateNumber)
        parcel.writeString(submitterName)
        parcel.writeString(submitterPhone)
        parcel.writeString(submitTime)
        parcel.writeString(checkTime)
        parcel.writeString(checkType)
        parcel.writeString(repairAmount)
        // A null list is written as a null marker, so createStringArrayList returns null for it
        // and an ArrayList otherwise.
        parcel.writeStringList(repairCertificate)
        parcel.writeString(authType)
        // presence flag followed by the value, since the deduction is nullable
        maxDeduction?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: run {
            // When the value is null, only the flag is written, so the reader must check the flag
            // before calling readDouble.
            parcel.writeInt(0)
        }
        parcel.writeString(status)
        parcel.writeString(settleTime)
        parcel.writeString(settleWay)
        parcel.writeString(settleType)
        parcel.writeString(rejectReason)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The framework looks up a static CREATOR to rebuild instances, which this named companion
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<WindowSubsidyModel> {
        /**
         * The eighteenth argument reads the presence flag first, then the double only if the flag
         * is non-zero.
         */
        override fun createFromParcel(parcel: Parcel): WindowSubsidyModel {
            return WindowSubsidyModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Every slot starts as null.
         */
        override fun newArray(size: Int): Array<WindowSubsidyModel?> {
            return arrayOfNulls(size)
        }
    }
}
