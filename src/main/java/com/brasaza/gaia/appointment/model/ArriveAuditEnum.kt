/*
 * Lists arrival audit methods; only system audit, code 0, exists.
 */
package com.brasaza.gaia.appointment.model

enum class ArriveAuditEnum(val code: Int, val value: String) {

    /**
     * 系统审核
     */
    SYSTEM(0, "系统审核")

}
