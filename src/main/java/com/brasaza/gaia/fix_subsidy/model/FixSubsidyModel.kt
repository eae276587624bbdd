/*
 * Holds one vehicle repair-subsidy record and makes it Parcelable by hand, so it can be passed
 * between Android components in a Parcel or Bundle. writeToParcel writes every property in
 * declaration order, and the private constructor reads them back in that same order. Parcel values
 * carry no names, so the two lists must stay aligned. The CREATOR object is the entry point the
 * platform uses to rebuild an instance from a parcel.
 */
package com.brasaza.gaia.fix_subsidy.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class FixSubsidyModel(                  /*车辆维修补贴信息*/
    val id: String? = null,                  //记录ID
    val recordNo:String? = null,             //记录编号
    val vin: String? = null,                 //车架号
    val vehicleBrand: String? = null,        //汽车品牌
    val vehicleSerial: String? = null,       //汽车系列
    val vehicleType: String? = null,         //汽车车型
    var vehicleOwnerName: String? = null,    //车主姓名
    var vehicleOwnerPhone: String? = null,   //车主电话
    val plateNumber: String? = null,         //车牌号
    val submitterName: String? = null,       //提交人姓名
    val submitterPhone: String? = null,      //提交人手机号
    val submitTime: String? = null,          //提交日期
    val checkTime: String? = null,           //审核日期
    val checkType: String? = null,           //审核方式
    val repairAmount: String? = null,        //维修金额
    val repairCertificate: List<String>? = null,  //维修凭证
    val authType: String? = null,            //授权类型
    val maxDeduction: Double? = null,           //最大抵扣金额
    val status: String? = null,              //状态
    val settleTime: String? = null,          //结算时间
    val settleWay: String? = null,           //结算方式
    val settleType: String? = null,          //结算渠道
    val rejectReason: String? = null         //驳回原因
):Parcelable {
    /**
     * Reads are positional: each call consumes the next value written by writeToParcel. Adding,
     * removing or reordering a property means changing both places identically, or every later
     * field is read from the wrong slot.
     */
    private constructor(p: Parcel) : this(
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.createStringArrayList(),
        p.readString(),
        (if (p.readInt() != 0) p.readDouble() else null) as Double?,
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(recordNo)
        writeString(vin)
        writeString(vehicleBrand)
        writeString(vehicleSerial)
        writeString(vehicleType)
        writeString(vehicleOwnerName)
        writeString(vehicleOwnerPhone)
        writeString(plateNumber)
        writeString(submitterName)
        writeString(submitterPhone)
        writeString(submitTime)
        writeString(checkTime)
        writeString(checkType)
        writeString(repairAmount)
        // The list is written as a count followed by its entries, and a null list is marked so
        // that createStringArrayList in the constructor gives back null rather than an empty list.
        writeStringList(repairCertificate)
        writeString(authType)
        // Parcel has no nullable double, so a 1/0 flag comes first: null writes only 0 and the
        // reader skips readDouble, while 12.5 writes 1 and then 12.5.
        if (maxDeduction != null) {
            writeInt(1)
            // The smart cast to a non-null Double is allowed because maxDeduction is a val.
            writeDouble(maxDeduction)
        } else
            writeInt(0)
        writeString(status)
        writeString(settleTime)
        writeString(settleWay)
        writeString(settleType)
        writeString(rejectReason)
    }

    /**
     * Returning 0 declares that the parcel contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FixSubsidyModel> =
            object : Parcelable.Creator<FixSubsidyModel> {
                override fun createFromParcel(parcel: Parcel): FixSubsidyModel {
                    return FixSubsidyModel(parcel)
                }

                // Returns an array of nulls of the requested size for the platform to fill.
                override fun newArray(size: Int): Array<FixSubsidyModel?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
