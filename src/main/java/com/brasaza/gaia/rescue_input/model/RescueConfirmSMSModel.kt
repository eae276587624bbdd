/*
 * Holds one confirmation-SMS record with optional contact, vehicle, accident and timing fields,
 * and implements Parcelable by hand. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in exactly the same order. The nullable vehicleModelId is stored as a presence flag
 * followed by its value, while the string fields are written directly.
 */
package com.brasaza.gaia.rescue_input.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * 确认短信参数
 */

@Keep
data class RescueConfirmSMSModel(

        val smsId: String? = null,

        val insuranceCompany: String? = null,

        val occurTime: String? = null,

        val accidentAddress: String? = null,

        /**
         * 联系人
         */
        val contactPerson: String? = null,

        /**
         * 联系电话
         */
        val contactPhone: String? = null,

        /**
         * 车架号
         */
        val vin: String? = null,

        /**
         * 车型ID
         */
        var vehicleModelId: Int? = null,

        /**
         * 车辆品牌
         */
        var vehicleBrand: String? = null,

        /**
         * 车系
         */
        var vehicleSerial: String? = null,

        /**
         * 型号
         */
        var vehicleModel: String? = null,

        /**
         * 车牌号码
         */
        val plateNumber: String? = null,

        val pushTime: String? = null,

        val msg: String? = null
) : Parcelable {

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(smsId)
        writeString(insuranceCompany)
        writeString(occurTime)
        writeString(accidentAddress)
        writeString(contactPerson)
        writeString(contactPhone)
        writeString(vin)
        // When the id is set, the parcel gets 1 and then the id, so 42 becomes the ints 1, 42.
        // When it is null, only 0 is written, which the reader uses to skip reading a value.
        vehicleModelId?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
        writeString(vehicleBrand)
        writeString(vehicleSerial)
        writeString(vehicleModel)
        writeString(plateNumber)
        writeString(pushTime)
        writeString(msg)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RescueConfirmSMSModel> = object : Parcelable.Creator<RescueConfirmSMSModel> {
            // The arguments follow the constructor's parameter order, which matches the write
            // order. Any field that is added or moved must change in the same position in both
            // places.
            override fun createFromParcel(source: Parcel): RescueConfirmSMSModel = RescueConfirmSMSModel(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    // 先读是否存在的标记，再读取值
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            )

            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<RescueConfirmSMSModel?> = arrayOfNulls(size)
        }
    }
}
