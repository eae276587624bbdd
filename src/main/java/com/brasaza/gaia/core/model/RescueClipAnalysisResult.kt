/*
 * Carries one rescue record between Android components as a Parcelable, holding source, timing,
 * accident location, contact details, vehicle identity and a clue id.
 */
package com.brasaza.gaia.core.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class RescueClipAnalysisResult(
    var smsId: String? = null,
    var source: String? = null,
    var insuranceCompany: String? = null,
    var pushTime: String? = null,
    var occurTime: String? = null,
    var accidentAddress: String? = null,
    var contactPerson: String? = null,
    var contactPhone: String? = null,

    //车辆信息
    var vehicleModelId: Int? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var vehicleModel: String? = null,
    var plateNumber: String? = null,
    var vin: String? = null,

    var clueId: String? = null
): Parcelable
