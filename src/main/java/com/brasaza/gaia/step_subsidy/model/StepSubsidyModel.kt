/*
 * Holds one subsidy record as a set of nullable fields and lets Android pass it between components
 * by flattening it into a Parcel. writeToParcel writes every field in constructor order. The
 * CREATOR reads them back in that same order and passes them positionally to the constructor, so
 * the two sequences must stay in lockstep. Adding, removing or reordering a property needs the
 * same change in both places, or later fields are read from the wrong slots.
 */
package com.brasaza.gaia.step_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Stops code shrinking from removing or renaming this class and its members.
 */
@Keep
data class StepSubsidyModel(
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
    val repairCertificate: List<String>? = null,
    val authType: String? = null,
    val maxDeduction: Double? = null,
    val status: String? = null,
    val settleTime: String? = null,
    val settleWay: String? = null,
    val settleType: String? = null,
    val rejectReason: String? = null,
    val enterTime: String? = null,
    val outTime: String? = null,
    val waitDays: String? = null,
    val applySubsidyDays: String? = null,
    val applySubsidyAmount: String? = null,
    val subsidyDays: String? = null,
    val subsidyAmount: String? = null,
    val repairDays: String? = null
) : Parcelable {

    /**
     * Writes fields in declaration order. Because vehicleOwnerName and vehicleOwnerPhone are
     * mutable, the values they hold at write time are the ones sent.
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
        // A null list is written as a marker that createStringArrayList turns back into null, so a
        // null list and an empty list stay distinct.
        parcel.writeStringList(repairCertificate)
        parcel.writeString(authType)
        // A Parcel has no null form for a Double, so a 1 or 0 flag comes first. For 12.5 the
        // parcel gets 1 then 12.5; for null it gets only 0. The reader skips readDouble on 0,
        // which keeps the following strings aligned.
        if (maxDeduction != null) {
            parcel.writeInt(1)
            parcel.writeDouble(maxDeduction)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(status)
        parcel.writeString(settleTime)
        parcel.writeString(settleWay)
        parcel.writeString(settleType)
        parcel.writeString(rejectReason)
        parcel.writeString(enterTime)
        parcel.writeString(outTime)
        parcel.writeString(waitDays)
        parcel.writeString(applySubsidyDays)
        parcel.writeString(applySubsidyAmount)
        parcel.writeString(subsidyDays)
        parcel.writeString(subsidyAmount)
        parcel.writeString(repairDays)
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android looks up a static field with exactly that name to rebuild
     * parcelled objects.
     */
    companion object CREATOR : Parcelable.Creator<StepSubsidyModel> {
        /**
         * Reads in exactly the order writeToParcel wrote. The sixteenth read is the string list
         * and the eighteenth is the flag-guarded Double.
         */
        override fun createFromParcel(parcel: Parcel): StepSubsidyModel {
            return StepSubsidyModel(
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
                if (parcel.readInt() == 0) null else parcel.readDouble(),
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
                parcel.readString()
            )
        }

        /**
         * Supplies a typed array of the requested size, filled with nulls, for Parcel code that
         * reads arrays of this type.
         */
        override fun newArray(size: Int): Array<StepSubsidyModel?> {
            return arrayOfNulls(size)
        }
    }
}
