/*
 * Carries one scratch subsidy record as nullable fields so it can be passed between Android
 * components through a Parcel. writeToParcel writes the fields in declaration order, and the
 * CREATOR companion reads them back in exactly that order, passing them to the constructor by
 * position. Both sides must change together whenever a field is added, removed or reordered.
 * Strings and the certificate list are written directly, while the nullable Double is preceded by
 * an int flag because a raw double cannot hold null.
 */
package com.brasaza.gaia.scratch_subsidy.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class ScratchSubsidyModel(
    /**
     * 刮擦补贴记录ID
     */
    val id: String? = null,
    /**
     * 刮擦补贴编号
     */
    val recordNo: String? = null,
    /**
     * 车辆VIN码
     */
    val vin: String? = null,
    /**
     * 车辆品牌
     */
    val vehicleBrand: String? = null,
    /**
     * 车系
     */
    val vehicleSerial: String? = null,
    /**
     * 车型号
     */
    val vehicleType: String? = null,
    /**
     * 车主姓名
     */
    var vehicleOwnerName: String? = null,
    /**
     * 车主手机号
     */
    var vehicleOwnerPhone: String? = null,
    /**
     * 车牌号码
     */
    val plateNumber: String? = null,
    /**
     * 提交人姓名
     */
    val submitterName: String? = null,
    /**
     * 提交人手机号
     */
    val submitterPhone: String? = null,
    /**
     * 提交时间
     */
    val submitTime: String? = null,
    /**
     * 检测时间
     */
    val checkTime: String? = null,
    /**
     * 检测类型
     */
    val checkType: String? = null,
    /**
     * 维修金额
     */
    val repairAmount: String? = null,
    /**
     * 维修凭证
     */
    val repairCertificate: List<String>? = null,
    /**
     * 提报方式
     */
    val authType: String? = null,
    /**
     * 最大抵扣金额
     */
    val maxDeduction: Double? = null,
    /**
     * 状态
     */
    val status: String? = null,
    /**
     * 结算时间
     */
    val settleTime: String? = null,
    /**
     * 结算方式
     */
    val settleWay: String? = null,
    /**
     * 结算类型
     */
    val settleType: String? = null,
    /**
     * 驳回原因
     */
    val rejectReason: String? = null,
) : Parcelable {

    /**
     * Returns 0 because no field holds a file descriptor or other special object.
     */
    override fun describeContents(): Int {
        return 0
    }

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
        // A null list is written as null, and createStringArrayList reads it back as null.
        parcel.writeStringList(repairCertificate)
        parcel.writeString(authType)
        // Flag 0 marks a missing maxDeduction and flag 1 a present one. For example, 12.5 is
        // written as the int 1 followed by the double 12.5, while null writes only the int 0 and
        // no double.
        if (maxDeduction == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(maxDeduction)
        }
        parcel.writeString(status)
        parcel.writeString(settleTime)
        parcel.writeString(settleWay)
        parcel.writeString(settleType)
        parcel.writeString(rejectReason)
    }

    companion object CREATOR : Parcelable.Creator<ScratchSubsidyModel> {
        /**
         * Reads values by position in the same order writeToParcel wrote them. The sixteenth value
         * is the certificate list, and the eighteenth is maxDeduction, whose double is read only
         * when its flag is nonzero.
         */
        override fun createFromParcel(parcel: Parcel): ScratchSubsidyModel {
            return ScratchSubsidyModel(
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
                parcel.readString()
            )
        }

        /**
         * Supplies an array of null slots of the requested size for the framework to fill when
         * unparceling arrays of records.
         */
        override fun newArray(size: Int): Array<ScratchSubsidyModel?> {
            return arrayOfNulls(size)
        }
    }

}
