/*
 * Screen load states: loading, loaded with an optional payload, or error holding a GaiaException
 * and its code.
 */
package com.brasaza.gaia.core.net

import androidx.annotation.Keep

@Keep
sealed class LoadState {

    @Keep
    data class Loaded(private val data: Any? = Object()) : LoadState() {
        @Suppress("UNCHECKED_CAST")
        fun <T> data(): T? {
            return if (data == null) null else data as T?
        }
    }

    @Keep
    data class LoadError(val exception: GaiaException? = null, val code: Int? = exception?.response?.code) : LoadState()

    object Loading : LoadState()
}
