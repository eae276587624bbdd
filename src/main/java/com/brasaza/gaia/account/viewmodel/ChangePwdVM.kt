/*
 * Sends the old and new password and reports through loadState: Loading, then Loaded with the
 * response data or LoadError. No input checks happen here, so callers must validate both values
 * first. It extends BaseViewModel directly, not AccountCommonVM.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AccountApi

class ChangePwdVM(private val service: AccountApi) : BaseViewModel() {

    val loadState = MutableLiveData<LoadState>()

    fun changePwd(oldPwd: String, newPwd: String): Job {
        return launch {
            // Set before call starts, so observers see Loading for the whole request.
            loadState.value = LoadState.Loading
            call {
                val data = HashMap<String, String>()
                data["oldPassword"] = oldPwd
                // The new password goes under the "password" key in the resetPassword body.
                data["password"] = newPwd
                service.resetPassword(data)
            }.run {
                // Becomes an Error if handling success throws a GaiaException, so one LoadError
                // step serves both failures.
                var result: Result<*> = this
                try {
                    if (this is Result.Success) {
                        loadState.value = LoadState.Loaded(data)
                    }
                } catch (e: GaiaException) {
                    result = Result.Error(e)
                }
                if (result is Result.Error) {
                    loadState.value = LoadState.LoadError(result.exception)
                }
            }
        }
    }
}
