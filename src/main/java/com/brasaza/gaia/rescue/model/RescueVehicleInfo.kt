/*
 * Holds a vehicle's identity, ownership and contact details, plus two optional lists of park
 * locations, and copies them through an Android Parcel by hand. writeToParcel writes the fields in
 * a fixed order, and CREATOR reads them back in the same order. The two sides must be changed
 * together, or every later field is misread. Each nullable Double, Boolean and list is written
 * after an int flag, 1 for present and 0 for null, while strings go straight through writeString.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class RescueVehicleInfo(
    val vin: String? = null,
    val plateNumber: String? = null,
    val purchaseDate: String? = null,
    val carOld: Double? = null,
    val vehicleBrand: String? = null,
    val vehicleSerial: String? = null,
    val vehicleModel: String? = null,
    val contactPerson: String? = null,
    val contactPhone: String? = null,
    val ownerName: String? = null,
    val ownerPhone: String? = null,
    val hasTerminal: Boolean? = null,
    val nearParkLocations: List<RescueParkLocation>? = null,
    val afterParkLocations: List<RescueParkLocation>? = null
): Parcelable{

    companion object {
        @JvmField
        val CREATOR = VehicleInfoParcelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(vin)
        dest.writeString(plateNumber)
        dest.writeString(purchaseDate)
        // The flag comes first: carOld 3.5 writes 1 and then 3.5, while null writes only 0, so no
        // double follows it.
        if (carOld != null) {
            dest.writeInt(1)
            dest.writeDouble(carOld)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(vehicleBrand)
        dest.writeString(vehicleSerial)
        dest.writeString(vehicleModel)
        dest.writeString(contactPerson)
        dest.writeString(contactPhone)
        dest.writeString(ownerName)
        dest.writeString(ownerPhone)
        // A present Boolean takes two ints, so false writes 1 then 0, and null writes a single 0.
        if (hasTerminal != null) {
            dest.writeInt(1)
            dest.writeInt(if (hasTerminal) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        // The list is written as its flag, its count, then each location in order. An empty list
        // writes 1 then 0 and reads back as an empty list, not null.
        if (nearParkLocations != null) {
            dest.writeInt(1)
            dest.writeInt(nearParkLocations.size)
            nearParkLocations.forEach {
                it.writeToParcel(dest, 0)
            }
        } else{
            dest.writeInt(0)
        }
        if (afterParkLocations != null) {
            dest.writeInt(1)
            dest.writeInt(afterParkLocations.size)
            afterParkLocations.forEach {
                it.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }

    class VehicleInfoParcelCreator: Parcelable.Creator<RescueVehicleInfo> {
        override fun createFromParcel(source: Parcel): RescueVehicleInfo {
            val vin = source.readString()
            val plateNumber = source.readString()
            val purchaseDate = source.readString()
            // Any non-zero flag counts as present, which matches the 1 that writeToParcel writes.
            val carOld: Double? = if (source.readInt() != 0) {
                source.readDouble()
            } else {
                null
            }
            val vehicleBrand = source.readString()
            val vehicleSerial = source.readString()
            val vehicleModel = source.readString()
            val contactPerson = source.readString()
            val contactPhone = source.readString()
            val ownerName = source.readString()
            val ownerPhone = source.readString()
            val hasTerminal: Boolean? = if (source.readInt() != 0) {
                source.readInt() != 0
            } else {
                null
            }
            // The count read here sets the list's capacity. Each element is then parsed from the
            // current position by RescueParkLocation's own creator.
            val nearParkLocations: ArrayList<RescueParkLocation>? = if (source.readInt() != 0){
                val size = source.readInt()
                val list = ArrayList<RescueParkLocation>(size)
                repeat(size){
                    list += RescueParkLocation.CREATOR.createFromParcel(source)
                }
                list
            } else{
                null
            }
            val afterParkLocations: ArrayList<RescueParkLocation>? = if (source.readInt() != 0){
                val size = source.readInt()
                val list = ArrayList<RescueParkLocation>(size)
                repeat(size){
                    list += RescueParkLocation.CREATOR.createFromParcel(source)
                }
                list
            } else{
                null
            }
            // The arguments are positional, so they must follow the constructor's parameter order.
            return RescueVehicleInfo(
                vin,
                plateNumber,
                purchaseDate,
                carOld,
                vehicleBrand,
                vehicleSerial,
                vehicleModel,
                contactPerson,
                contactPhone,
                ownerName,
                ownerPhone,
                hasTerminal,
                nearParkLocations,
                afterParkLocations
            )
        }

        /**
         * Returns an array of the requested size filled with nulls, as the Parcelable.Creator
         * contract expects.
         */
        override fun newArray(size: Int): Array<RescueVehicleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
