/*
 * Mutable holder of five nullable vehicle fields, all null by default, with data-class equality
 * and copy.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchVehicleInfoEditModel(
    var vehicleId: String? = null,
    var cusVclOrgId: String? = null,
    var purchaseDate: String? = null,
    var plateNumber: String? = null,
    var vehicleModelId: String? = null
)
