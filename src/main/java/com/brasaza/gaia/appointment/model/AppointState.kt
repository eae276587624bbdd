/*
 * Lists appointment states, each pairing a numeric code from 0 to 4 with a display label.
 */
package com.brasaza.gaia.appointment.model

/**
 * value is a var, so changing it affects every use of that constant.
 */
enum class AppointState(val code: Int, var value: String) {
    /**
     * 待处理
     */
    PENDING(0, "待处理"),
    /**
     * 已受理
     */
    HANDED(1, "已受理"),
    /**
     * 未到店
     */
    NOTARRIVE(2, "未到店"),
    /**
     * 已到店
     */
    ARRIVED(3, "已到店"),
    /**
     * 已取消
     */
    CANCELED(4, "已取消")
}
