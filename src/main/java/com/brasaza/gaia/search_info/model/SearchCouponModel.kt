/*
 * Plain data holder for coupon fields, with every property nullable and defaulting to null, so any
 * field can be omitted when constructing it.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchCouponModel(
    val id: Int? = null,
    val couponName: String? = null,
    val couponType: Int? = null,
    val amount: Double? = null,
    val discount: Double? = null,
    val serviceName: String? = null,
    val measureUnit: String? = null,
    val pay: Boolean? = null,
    val price: Double? = null,
    val receiveTime: String? = null,
    val verificateStatus: Int? = null,
    val useValidTime: String? = null,
    val useInvalidTime: String? = null,
    val orgId: Int? = null,
    val orgName: String? = null,
    val activityType: String? = null
)
