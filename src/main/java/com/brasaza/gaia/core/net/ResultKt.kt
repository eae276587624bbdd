package com.brasaza.gaia.core.net

/**
 * A GaiaException thrown in action becomes an Error; other exceptions propagate.
 */
inline fun <T> Result<T>.onSuccess(action: (value: T) -> Unit): Result<T> {
    return    try{
        if (this is Result.Success) action(this.data)
        this
    }catch (e: GaiaException){
        Result.Error(e)
    }
}

inline fun <T> Result<T>.onFailure(action: (exception: GaiaException) -> Unit): Result<T> {
    if (this is Result.Error) action(exception)
    return this
}
