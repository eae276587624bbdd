/*
 * Fetches the operation records for one rescue id and reports Loading, then Loaded or LoadError,
 * through operateState.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import unnamed.RescueApi

/**
 *
 * 救援操作ViewModel
 */
class RescueOperateVM (private val service: RescueApi) : BaseViewModel() {

    private val operateState = MutableLiveData<LoadState>()

    fun getOperateState() = operateState

    fun getOperateList(id: String) = launch {
        operateState.value = LoadState.Loading
        var result = call { service.getRescueRecords(id) }
        // A GaiaException thrown while publishing the loaded data becomes an Error, so the
        // observer receives LoadError and the exception does not escape the coroutine.
        try {
            if (result is Result.Success) operateState.value = LoadState.Loaded(result.data)
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) operateState.value = LoadState.LoadError(result.exception)
    }

}
