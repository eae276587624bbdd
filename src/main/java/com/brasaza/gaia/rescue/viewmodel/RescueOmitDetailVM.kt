/*
 * Loads the detail of one omitted rescue into detailState. The state moves through Loading and
 * then Loaded or LoadError, in the same way as the other rescue view models.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import unnamed.AppHelper
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import unnamed.RescueApi
import kotlinx.coroutines.launch

class RescueOmitDetailVM(
    private val service: RescueApi
) : BaseViewModel() {

    val detailState: MutableLiveData<LoadState> = MutableLiveData()

    fun getRescueOmitDetail(
        id: String? = null,
        transferTaskId: String? = null
    ) = launch {
        detailState.value = LoadState.Loading
        var result: Result<*> = call {
            // The check runs inside the call block, so a null or blank id never reaches the
            // request. After the check, id is smart-cast to a non-null String.
            if (id.isNullOrBlank()) {
                throw AppHelper.nullDataError
            }
            service.getRescueOmitDetail(id)
        }
        // A failure while handling the loaded data is reported as an error
        try {
            if (result is Result.Success) {
                detailState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // This covers errors from call and from the catch above alike.
        if (result is Result.Error) {
            detailState.value = LoadState.LoadError(result.exception)
        }
    }

}
