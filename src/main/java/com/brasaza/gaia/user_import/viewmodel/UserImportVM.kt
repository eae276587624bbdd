/*
 * Sends an AddUserImport to UserImportApi.importCustomerVehicles and reports progress through
 * loadState: Loading first through the before hook, then Loaded with the returned data or
 * LoadError with the exception.
 */
package com.brasaza.gaia.user_import.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import unnamed.UserImportApi
import com.brasaza.gaia.user_import.model.AddUserImport
import kotlinx.coroutines.launch

class UserImportVM
    (private val service: UserImportApi) : BaseViewModel() {
    // Observers follow each import request here; in this class it is set only from the coroutine
    // that addUserImport launches.
    val loadState = MutableLiveData<LoadState>()

    // Launched in the view model's own coroutine scope
    fun addUserImport(userImport: AddUserImport) = launch {
        val result = call(
            before = {
                loadState.value = com.brasaza.gaia.core.net.LoadState.Loading
            },
            block = { service.importCustomerVehicles(model = userImport) },
            )
        // Success and Error are the two outcomes handled; either one replaces the earlier Loading
        // state.
        when (result) {
            is Result.Success -> {
                loadState.value = LoadState.Loaded(data = result.data)
            }
            is Result.Error -> {
                loadState.value = com.brasaza.gaia.core.net.LoadState.LoadError(result.exception)
            }
        }
    }


}
