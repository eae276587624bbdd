/*
 * Holds one customer vehicle record for import; every field is nullable and defaults to null, so
 * callers fill in only what they have.
 */
package com.brasaza.gaia.user_import.model

import androidx.annotation.Keep

/**
 * Keeps the class and its members from being removed or renamed during code shrinking.
 */
@Keep
data class AddUserImport
    (
    var name: String? = null,
    var phone: String? = null,
    var vin: String? = null,
    var plateNumber: String? = null,
    var vehicleBrand: String? = null,
    var vehicleSerial: String? = null,
    var vehicleType: String? = null,
    var vehicleModelId: Int? = null,
    var purchaseDate: String? = null,
    var firstRegDate: String? = null,
    var price: String? = null
)
