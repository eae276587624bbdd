/*
 * Arrival verification audit states, each pairing a numeric code 0 to 2 with a display label.
 */
package com.brasaza.gaia.appointment.model

/**
 * 到店核销审核状态
 */
enum class ArriveAuditStateEnum(val code: Int, val value: String) {
    RUNNING(0, "审核中"),
    SUCCESS(1, "审核通过"),
    FAILURE(2, "审核失败");
}
