/*
 * Maps a network Result onto a LoadState LiveData; it assigns value directly, so it must be called
 * on the main thread.
 */
package com.brasaza.gaia.window_subsidy.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result

/**
 * Hands a call's result to the screen: the data as Loaded, the error as LoadError.
 */
fun <T> Result<T>.collectForLoadState(state: MutableLiveData<LoadState>) {
    when (this) {
        is Result.Success -> state.value = LoadState.Loaded(data)
        is Result.Error -> state.value = LoadState.LoadError(exception)
    }
}
