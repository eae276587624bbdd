/*
 * Carries one vehicle's details as nullable fields and serves as an adapter list item. It can also
 * be flattened to and rebuilt from an Android Parcel. writeToParcel and
 * ParcelCreator.createFromParcel must walk the fields in the same order, because the parcel stores
 * values by position, not by name.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class SearchVehicleDetailModel(
    val vehicleId: String? = null,
    val cusVclOrgId: String? = null,
    var vin: String? = null,
    val plateNumber: String? = null,
    val source: String? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var vehicleType: String? = null,
    var vehicleModelId: String? = null,
    val purchaseDate: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val cusVclBindStatus: String? = null,
    val installStatus: String? = null,
    val mileage: Double? = null,
    val canEdit: Boolean? = null,
    val buyOut: Boolean? = null,
) : Parcelable, MultiItemEntity {
    /**
     * Joins brand, serial and type with single spaces, turning nulls into empty text but keeping
     * both spaces, so brand "A", serial null and type "X" give "A  X".
     */
    val vehicleTypeStr:String
        get() = "${vehicleBrand ?: ""} ${vehicleSerial ?: ""} ${vehicleType ?: ""}"

    /**
     * Every instance reports item type 0 to the multi-item adapter.
     */
    override fun getItemType(): Int = 0

    companion object {
        /**
         * Exposed as a static Java field because the Parcelable framework looks CREATOR up by that
         * name.
         */
        @JvmField
        val CREATOR = ParcelCreator()
    }

    override fun describeContents() = 0

    /**
     * Strings are written as-is because writeString accepts null; the three nullable non-string
     * fields at the end need the flagged encoding below.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(vehicleId)
        writeString(cusVclOrgId)
        writeString(vin)
        writeString(plateNumber)
        writeString(source)
        writeString(vehicleBrand)
        writeString(vehicleSerial)
        writeString(vehicleType)
        writeString(vehicleModelId)
        writeString(purchaseDate)
        writeString(customerName)
        writeString(customerPhone)
        writeString(cusVclBindStatus)
        writeString(installStatus)
        // Each nullable number or flag is written as a presence int, then the value only when
        // present: canEdit false writes 1 then 0, and null writes only 0.
        if (mileage != null) {
            writeInt(1)
            writeDouble(mileage)
        } else {
            writeInt(0)
        }
        if (canEdit != null) {
            writeInt(1)
            writeInt(if (canEdit) 1 else 0)
        } else {
            writeInt(0)
        }
        if (buyOut != null) {
            writeInt(1)
            writeInt(if (buyOut) 1 else 0)
        } else {
            writeInt(0)
        }
    }

    class ParcelCreator : Parcelable.Creator<SearchVehicleDetailModel> {
        /**
         * Kotlin evaluates the arguments left to right, so each presence int is read before its
         * value, in the same order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel): SearchVehicleDetailModel = SearchVehicleDetailModel(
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
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<SearchVehicleDetailModel?> = arrayOfNulls(size)
    }
}
