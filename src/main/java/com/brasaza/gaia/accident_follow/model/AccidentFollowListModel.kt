/*
 * Holds one row of the accident-follow list as nullable strings. Unlike the detail model it is not
 * Parcelable, and @Keep keeps its class and member names through code shrinking.
 */
package com.brasaza.gaia.accident_follow.model

import androidx.annotation.Keep

@Keep
data class AccidentFollowListModel(val id: String? = null,
                               val contactName: String? = null,
                               val contactPhone: String? = null,
                               val plateNumber: String? = null,
                               val vin: String? = null,
                               val arrivedLocation: String? = null,
                               val arrivedTime: String? = null,
                               val leavedTime: String? = null,
                               val stayTime: String? = null,
                               val stayStatus: String? = null)
