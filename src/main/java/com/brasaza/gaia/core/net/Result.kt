/*
 * Sealed outcome of a call: Success carries data and Error carries a GaiaException. getOrNull
 * returns the data, or null for Error, and the ResultKt extensions branch on these subclasses.
 */
package com.brasaza.gaia.core.net

import androidx.annotation.Keep

@Keep
sealed class Result<out T>(private val value: T?) {
    @Keep
    data class Success<out T>(val data: T) : Result<T>(data)
    @Keep
    data class Error(val exception: GaiaException) : Result<Nothing>(null)

    fun getOrNull(): T? {
        return value
    }

    override fun toString(): String = when (this) {
        is Success<*> -> "Success[data=$data]"
        is Error -> "Error[exception=$exception]"
    }
}
