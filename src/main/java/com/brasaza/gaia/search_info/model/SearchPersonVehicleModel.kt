/*
 * Holds one vehicle found by a person search as nullable fields that default to null, and joins
 * brand, series and type into a display label.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchPersonVehicleModel (
    val vehicleId: String? = null,
    val cusVclOrgId: String? = null,
    val vin: String? = null,
    val plateNumber : String? = null,
    val vehicleBrand : String? = null,
    val vehicleSerial : String? = null,
    val vehicleType : String? = null,
    val cusVclBindStatus : String? = null,
    val installStatus : String? = null,
    val mileage : Double? = null,
    val source : String? = null,
    val canUnbind : Boolean? = null
){
    /**
     * A missing part becomes an empty string but keeps its space, so brand "A" alone gives "A  ".
     */
    fun getVehicleTypeStr() :String{
        return StringBuilder().apply {
            append(vehicleBrand?:"").append(" ")
            append(vehicleSerial?:"").append(" ")
            append(vehicleType?:"")
        }.toString()
    }
}
