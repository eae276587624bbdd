/*
 * Fetches the time slots for one date and reports the progress on loadState: Loading while the
 * request runs, then Loaded with the result or LoadError.
 */
package com.brasaza.gaia.appointment.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AppointmentApi

class AppointmentTimeVM(private val service: AppointmentApi) : BaseViewModel() {

    val timeList = MutableLiveData<AppointTime>()
    val loadState = MutableLiveData<LoadState>()

    fun getTimeList(date: String) = launch {
        // Unlike the list model, this class passes the Loading update as call's first argument
        // instead of setting it inside the request block.
        val result = call({ loadState.value = LoadState.Loading }) {
            service.getTimeSlots(date)
        }
        result.onSuccess {
            loadState.value = LoadState.Loaded(it)
        }
        result.onError {
            loadState.value = LoadState.LoadError(it)
        }
    }

}
