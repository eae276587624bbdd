/*
 * Holds one repair subsidy record and flattens it into an Android Parcel so it can be passed
 * between screens or processes. writeToParcel writes every field in declaration order, and the
 * nested creator reads them back in that same order through the positional constructor. Both
 * sequences must stay aligned whenever a field is added, removed or reordered. The nullable Double
 * is framed by an int flag, while the strings and the string list carry their own null encoding.
 */
package com.brasaza.gaia.repair_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RepairSubsidyModel(
    val id: String? = null,
    //记录编号
    val recordNo: String? = null,
    //车辆VIN
    val vin: String? = null,
    //车辆品牌
    val vehicleBrand: String? = null,
    //车辆型号
    val vehicleSerial: String? = null,
    //车辆构型
    val vehicleType: String? = null,
    //车主
    var vehicleOwnerName: String? = null,
    //车主手机号
    var vehicleOwnerPhone: String? = null,
    //车牌号
    val plateNumber: String? = null,
    //提交人名称
    val submitterName: String? = null,
    //提交人电话
    val submitterPhone: String? = null,
    //提交时间
    val submitTime: String? = null,
    //检查日期
    val checkTime: String? = null,
    //年检状态
    val checkType: String? = null,
    //维修总额
    val repairAmount: String? = null,
    //凭证
    val repairCertificate: List<String>? = null,
    //授权方式
    val authType: String? = null,
    //最大可抵扣金额
    val maxDeduction: Double? = null,
    //审核状态
    val status: String? = null,
    //结算时间
    val settleTime: String? = null,
    //结算渠道
    val settleWay: String? = null,
    //结算类型
    val settleType: String? = null,

    val rejectReason: String? = null
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(recordNo)
        dest.writeString(vin)
        dest.writeString(vehicleBrand)
        dest.writeString(vehicleSerial)
        dest.writeString(vehicleType)
        dest.writeString(vehicleOwnerName)
        dest.writeString(vehicleOwnerPhone)
        dest.writeString(plateNumber)
        dest.writeString(submitterName)
        dest.writeString(submitterPhone)
        dest.writeString(submitTime)
        dest.writeString(checkTime)
        dest.writeString(checkType)
        dest.writeString(repairAmount)
        // A null list is written as a marker, so createStringArrayList on the reading side gives
        // back null rather than an empty list.
        dest.writeStringList(repairCertificate)
        dest.writeString(authType)
        // Example: a maxDeduction of 120.5 writes 1 and then 120.5, while null writes only 0; the
        // reader checks this flag before reading a double.
        if (maxDeduction != null) {
            dest.writeInt(1)
            dest.writeDouble(maxDeduction)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(status)
        dest.writeString(settleTime)
        dest.writeString(settleWay)
        dest.writeString(settleType)
        // rejectReason is written last, so it must also be read last.
        dest.writeString(rejectReason)
    }

    /**
     * Reads 23 values positionally, in writeToParcel's order, so the eighteenth value fills
     * maxDeduction and the last fills rejectReason.
     */
    class RepairSubsidyModelCreator : Parcelable.Creator<RepairSubsidyModel> {
        override fun createFromParcel(source: Parcel): RepairSubsidyModel {
            return RepairSubsidyModel(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.createStringArrayList(),
                source.readString(),
                if (source.readInt() != 0) source.readDouble() else null,
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()
            )
        }

        /**
         * Gives the framework a typed array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<RepairSubsidyModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = RepairSubsidyModelCreator()
    }
}
