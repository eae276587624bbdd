/*
 * Lists appointment kinds, each pairing a label with a numeric value.
 */
package com.brasaza.gaia.appointment.model

enum class AppointType(var key: String, var value: Int) {
    /**
     * 维修
     */
    REPAIR("维修",0),
    /**
     * 保养
     */
    MAINTAIN("保养",1)
}
