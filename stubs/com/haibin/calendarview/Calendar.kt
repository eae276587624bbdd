// Stand-in for the haibin calendarview library (not served by the registry): only the members the app calls.
package com.haibin.calendarview

import java.io.Serializable

class Calendar : Serializable {
    var year = 0
    var month = 0
    var day = 0
    /** 0 = Sunday .. 6 = Saturday */
    var week = 0
    var isCurrentDay = false
    var isCurrentMonth = false
    var schemeColor = 0
    var schemes: MutableList<Scheme>? = null

    fun addScheme(scheme: Scheme) {
        val list = schemes ?: ArrayList<Scheme>().also { schemes = it }
        list.add(scheme)
    }

    /** Midnight of this day in the default time zone, in milliseconds. */
    val timeInMillis: Long
        get() = java.util.Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.timeInMillis

    fun hasScheme(): Boolean = !schemes.isNullOrEmpty() || schemeColor != 0

    /** yyyyMMdd, so the text forms sort like the dates */
    override fun toString(): String =
        "$year" + (if (month < 10) "0$month" else "$month") + (if (day < 10) "0$day" else "$day")

    override fun equals(other: Any?): Boolean =
        other is Calendar && other.year == year && other.month == month && other.day == day

    override fun hashCode(): Int = toString().hashCode()

    open class Scheme : Serializable
}
