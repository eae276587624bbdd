/*
 * Holds the next maintenance mileage, date and status as mutable nullable values, with mileage and
 * status typed as Int.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchVehicleMaintainPutModel(
	/**
	 * 保养下次里程数
	 */
	var nextMaintenanceMileage: Int? = null,
	/**
	 * 保养下次日期
	 */
	var nextMaintenanceDate: String? = null,
	/**
	 * 保养状态
	 */
	var maintenanceStatus: Int? = null
)
