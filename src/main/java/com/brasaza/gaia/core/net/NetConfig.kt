/*
 * Holds the shared HTTP timeout constant of 30 for network setup.
 */
package com.brasaza.gaia.core.net

object NetConfig {

    const val HTTP_TIME_OUT = 30L
}
