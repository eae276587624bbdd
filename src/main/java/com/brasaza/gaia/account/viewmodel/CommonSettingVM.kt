/*
 * Holds the message-control settings for observers: each public method launches a coroutine that
 * calls AccountApi and posts Loading, then Loaded with the result or LoadError with the error,
 * into its own LiveData.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.account.model.ChangeMessageControl
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AccountApi

class CommonSettingVM(
    private val service: AccountApi,
) : BaseViewModel() {

    /**
     * Observed for setMsg; Loaded carries whatever changeMessageControl returns, not the submitted
     * messageControl.
     */
    val messageState = MutableLiveData<LoadState>()
    fun setMsg(messageControl: ChangeMessageControl) =
        launch {
            // The first lambda passed to call sets Loading; the second makes the request whose
            // outcome reaches onSuccess or onError.
            call(
                { messageState.value = LoadState.Loading }
            ) { service.changeMessageControl(messageControl) }
                .onSuccess {
                    messageState.value = LoadState.Loaded(it)
                }.onError {
                    messageState.value = LoadState.LoadError(it)
                }

        }

    /**
     * Separate from messageState, so a fetch and a change report their progress on their own.
     */
    val msgSettingsState = MutableLiveData<LoadState>()
    fun getMsgSettings() =
        launch {
            call(
                { msgSettingsState.value = LoadState.Loading }
            ) { service.getMessageControl() }
                .onSuccess {
                    msgSettingsState.value = LoadState.Loaded(it)
                }.onError {
                    msgSettingsState.value = LoadState.LoadError(it)
                }
        }
}
