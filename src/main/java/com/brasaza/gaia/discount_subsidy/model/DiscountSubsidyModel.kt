/*
 * Carries one discount subsidy record and flattens it to and from an Android Parcel so it can be
 * passed between components. writeToParcel emits every field in constructor order and
 * CREATOR.createFromParcel reads them back positionally in that same order, so both must change
 * together. The only non-string scalar, maxDeduction, travels behind an int presence flag so null
 * survives the round trip.
 */
package com.brasaza.gaia.discount_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class and its members.
 */
@Keep
data class DiscountSubsidyModel(
    val id             : String?       = null,
    val recordNo       : String?       = null,
    val vin            : String?       = null,
    val vehicleBrand   : String?       = null,
    val vehicleSerial  : String?       = null,
    val vehicleType    : String?       = null,
    var vehicleOwnerName   : String?       = null,
    var vehicleOwnerPhone   : String?       = null,
    val plateNumber    : String?       = null,
    val submitterName  : String?       = null,
    val submitterPhone : String?       = null,
    val submitTime     : String?       = null,
    val checkTime      : String?       = null,
    val checkType      : String?       = null,
    val repairAmount   : String?       = null,
    val repairCertificate : List<String>? = null,
    val authType       : String?       = null,
    val maxDeduction   : Double?       = null,
    val status         : String?       = null,
    val settleTime     : String?       = null,
    val settleWay      : String?       = null,
    val settleType     : String?       = null,
    val rejectReason   : String?       = null
) : Parcelable {

    /**
     * Field order here is the wire format: createFromParcel reads by position, so reordering or
     * adding a field on one side only shifts every later value into the wrong property.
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
        // A null list is written with a negative length, which createStringArrayList turns back
        // into null.
        parcel.writeStringList(repairCertificate)
        parcel.writeString(authType)
        // writeDouble has no null form, so a marker int comes first: maxDeduction = 2.5 writes 1
        // then 2.5, while null writes only 0.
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
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field of that name to
     * rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<DiscountSubsidyModel> {
        override fun createFromParcel(parcel: Parcel): DiscountSubsidyModel {
            // Arguments are positional and must match the write sequence exactly, including
            // reading the flag before the optional double.
            return DiscountSubsidyModel(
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
         * Android calls this when unparcelling arrays; every slot starts as null and is filled
         * afterwards.
         */
        override fun newArray(size: Int): Array<DiscountSubsidyModel?> {
            return arrayOfNulls(size)
        }
    }
}
