/*
 * Pairs each maintenance outcome with an integer code and a Chinese display label.
 */
package com.brasaza.gaia.appointment.model

enum class MaintainState(val code: Int, val value: String) {
    MAINTAINED(0, "产生维保"), NOT_MAINTAIN(1, "未产生维保")
}
