package com.brasaza.gaia.qrcode.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * The subsidy (equity) a check code stands for, as the scan and the check-code lookup return it.
 */
@Keep
@Parcelize
data class SubsidyInfo(
    var checkCode: String? = null,
    var equityType: String? = null,
    var beginServiceTime: String? = null,
    var endServiceTime: String? = null,
    var vin: String? = null,
    var plateNumber: String? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var vehicleType: String? = null,
) : Parcelable
