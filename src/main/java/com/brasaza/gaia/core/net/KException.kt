/*
 * This runtime exception carries a message and an error code that defaults to -1.
 */
package com.brasaza.gaia.core.net

class KException(message: String, val errCode: Int = -1) : RuntimeException(message)
