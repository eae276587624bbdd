/*
 * Drives logout: exitLogin posts Loading on exitState, calls AccountApi.logout and then publishes
 * Loaded or LoadError on the same LiveData.
 */
package com.brasaza.gaia.account.viewmodel

import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.tryCatch
import kotlinx.coroutines.launch
import unnamed.AccountApi
import androidx.lifecycle.MutableLiveData

class AccountSecurityVM constructor(private val service: AccountApi) : BaseViewModel() {

    val exitState = MutableLiveData<LoadState>()

    fun exitLogin() = launch {
        // Loading is set directly before the call here, not through a pre-request lambda passed to
        // call.
        exitState.value = LoadState.Loading
        call { service.logout() }.tryCatch()
            .onSuccess {
                exitState.value = LoadState.Loaded(it)
            }
            .onError {
                exitState.value = LoadState.LoadError(it)
            }
    }

}
