/*
 * Holds one booking order with customer, vehicle, scheduling, status and price fields. Every field
 * is nullable and defaults to null, so an instance can be built with any subset of values.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchBookingOrderModel(
    val id: Int? = null,
    val phone: String? = null,
    val name: String? = null,
    val plateNumber: String? = null,
    val vin: String? = null,
    val vehicleBrand: String? = null,
    val vehicleSerial: String? = null,
    val vehicleType: String? = null,
    val orderMileage: Double? = null,
    val project: String? = null,
    val creatTime: String? = null,
    val bookingTimeBegin: String? = null,
    val bookingTimeEnd: String? = null,
    val source: String? = null,
    val state: String? = null,
    val arriveTime: String? = null,
    val maintenanceState: String? = null,
    val dataFlag: String? = null,
    val arriveButtonHidden: Boolean? = null,
    val price: Double? = null
)
