/*
 * A search-result record for a vehicle, with all fields nullable; searchKey is the only field that
 * can be changed after construction.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchVehicleListModel(
        val vin: String? = null,
        val plateNumber: String? = null,
        val source: String? = null,
        val vehicleBrand: String? = null,
        val vehicleSerial: String? = null,
        val vehicleType: String? = null,
        val vehicleId: String? = null,
        val cusVclOrgId: String? = null,

        val customerName: String? = null,
        val customerPhone: String? = null,

        var searchKey: String? = null
) {

    /**
     * Nulls become empty strings while both spaces stay, so a brand "A", a null serial and a type
     * "C" give "A  C", and all nulls give two spaces.
     */
    fun getVehicleTypeStr(): String {
        return "${vehicleBrand ?: ""} ${vehicleSerial ?: ""} ${vehicleType ?: ""}"
    }

}
