/*
 * Sends edited profile fields through AccountApi.updateCard and reports progress through state:
 * Loading first, then Loaded or LoadError.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AccountApi
import java.util.HashMap

class EditPersonDataVM(
    private val service: AccountApi,
) : BaseViewModel() {

    val state = MutableLiveData<LoadState>()
    fun editPersonData(map: HashMap<String, String>, newValue: String) =
        launch {
            state.value = LoadState.Loading
            call { service.updateCard(map) }
                .onSuccess {
                    // Loaded carries the caller's newValue rather than the response, so observers
                    // get back the value that was edited.
                    state.value = LoadState.Loaded(newValue)
                }.onError {
                    state.value = LoadState.LoadError(it)
                }

        }
}
