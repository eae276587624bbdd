/*
 * Carries insurance push details through an Android Parcel: first the nullable Boolean, then three
 * strings in a fixed order that createFromParcel reads back the same way.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class InsurancePushInfo(
    val insuranceIsPush: Boolean? = null,
    val insurancePushTime: String? =  null,
    val insuranceCompany: String? =  null,
    val ownerInsureCompany: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence marker comes before the flag so that null survives the round trip: null
        // writes just 0, true writes 1 then 1, and false writes 1 then 0.
        parcel.writeInt(if (insuranceIsPush!= null) 1 else 0)
        if(insuranceIsPush!= null){
            insuranceIsPush?.let {
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        parcel.writeString(insurancePushTime)
        parcel.writeString(insuranceCompany)
        parcel.writeString(ownerInsureCompany)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InsurancePushInfo> {
        override fun createFromParcel(parcel: Parcel): InsurancePushInfo {
            return InsurancePushInfo(
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<InsurancePushInfo?> {
            return arrayOfNulls(size)
        }
    }

}
