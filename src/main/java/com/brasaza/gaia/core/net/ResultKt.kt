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

/**
 * Same as onFailure; the block also gets the Error as receiver, so it may read `exception` or `it`.
 */
inline fun <T> Result<T>.onError(action: Result.Error.(exception: GaiaException) -> Unit): Result<T> {
    if (this is Result.Error) action(this, exception)
    return this
}

/**
 * Marks a call whose onSuccess handling may throw; onSuccess already turns a thrown GaiaException
 * into an Error, so the Result passes on unchanged.
 */
fun <T> Result<T>.tryCatch(): Result<T> = this

/**
 * Runs success with the data of a Success, or error with the exception of an Error.
 */
inline fun <T> Result<T>.on(success: (value: T) -> Unit, error: (exception: GaiaException) -> Unit) {
    when (this) {
        is Result.Success -> success(data)
        is Result.Error -> error(exception)
    }
}
