/*
 * Verification audit states mapping codes 0, 1 and 2 to running, success and failure labels.
 */
package com.brasaza.gaia.appointment.model

/**
 * 核销审核状态
 */
enum class AuditStateEnum(val code: Int, val value: String) {
    RUNNING(0, "审核中"),
    SUCCESS(1, "审核通过"),
    FAILURE(2, "审核失败");
}
