package com.brasaza.gaia.appointment.model

/**
 * 给url添加http://
 */
fun String.addHttp(): String {
    // Anything starting with "http" is kept, so https URLs stay unchanged.
    return if (!startsWith("http"))
        return "http://$this"
    else
        this
}
