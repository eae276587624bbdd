/*
 * Maps the yes and no install answers to the integer codes 1 and 0.
 */
package com.brasaza.gaia.appointment.model

enum class IsInstallEnum(val code: Int) {
    YES(1), NO(0)
}
