package com.brasaza.gaia.appointment.model

/**
 * Where an appointment order came from; value is the source the server sends.
 */
enum class OrderSourceEnum(val value: String) {
    /**
     * 碰撞救援
     */
    COLLISION("COLLISION")
}
