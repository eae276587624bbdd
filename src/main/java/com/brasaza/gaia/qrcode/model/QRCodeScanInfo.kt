/*
 * Holds the fields read from a scanned QR code and passes them between components as a Parcelable.
 * The three strings are written as equityType, checkCode, then checkType and read back in that
 * same order.
 */
package com.brasaza.gaia.qrcode.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class QRCodeScanInfo(val equityType: String?, val checkCode: String?, var checkType: String?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(equityType)
        parcel.writeString(checkCode)
        parcel.writeString(checkType)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QRCodeScanInfo> = QRCodeScanInfoCreator()
    }

    class QRCodeScanInfoCreator : Parcelable.Creator<QRCodeScanInfo> {

        override fun createFromParcel(parcel: Parcel): QRCodeScanInfo {

            // The three reads map positionally onto the constructor, so they must stay in the
            // order writeToParcel uses.
            return QRCodeScanInfo(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(i: Int): Array<QRCodeScanInfo?> {

            return arrayOfNulls(i)
        }
    }
}
