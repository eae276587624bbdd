/*
 * Sends appointment edits (booking time, appointment state, maintenance state) to AppointmentApi
 * and publishes each request's progress on its own LiveData. Each method runs in a coroutine and
 * builds a parameter map. It passes call a lambda that sets its LiveData to Loading, along with
 * the request. It then maps the Result to Loaded or LoadError on that same LiveData, so observers
 * of one operation never see another's states.
 */
package com.brasaza.gaia.appointment.viewmodel

import androidx.annotation.Keep
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import unnamed.AppointmentApi
import androidx.lifecycle.MutableLiveData

class AppointOperateVM(private val service: AppointmentApi) : BaseViewModel() {

    @Keep
    data class OperateResult(
        var state: Int,
        var data: Any? = null
    )

    /**
     * Written only by changeAppointTime, just as appointStateState is written only by
     * changeAppointState and maintenanceState only by changeMaintenanceState.
     */
    val appointTimeState = MutableLiveData<LoadState>()

    val appointStateState = MutableLiveData<LoadState>()
    val maintenanceState = MutableLiveData<LoadState>()

    fun changeAppointTime(
        orderId: Int,
        bookingTimeBegin: String,
        bookingTimeEnd: String
    ) = launch {
        /**
         * All three keys are always sent, holding the arguments unchanged.
         */
        val map = hashMapOf<String, Any?>()
        map["orderId"] = orderId
        map["bookingTimeBegin"] = bookingTimeBegin
        map["bookingTimeEnd"] = bookingTimeEnd

        var result = call({ appointTimeState.value = LoadState.Loading }) {
            service.updateAppointDate(map)
        }
        // A GaiaException thrown while handling success is reported as an error
        try {
            if (result is Result.Success) {
                appointTimeState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            appointTimeState.value = LoadState.LoadError(result.exception)
        }
    }

    fun changeAppointState(
        state: Int,
        orderId: Int,
        bookingTimeBegin: String? = null,
        bookingTimeEnd: String? = null,
        arriveTime: String? = null,
        maintenanceState: Int? = null,
        project: Int? = null
    ) = launch {
        val map = hashMapOf<String, Any?>()
        map["state"] = state
        map["orderId"] = orderId
        // Null optional arguments are still stored as keys with null values, unlike project, which
        // is added only when non-null.
        map["bookingTimeBegin"] = bookingTimeBegin
        map["bookingTimeEnd"] = bookingTimeEnd
        map["arriveTime"] = arriveTime
        // Here maintenanceState is the Int? parameter, which shadows the LiveData field of the
        // same name.
        map["maintenanceState"] = maintenanceState

        if (project != null) {
            map["project"] = project
        }

        var result = call({ appointStateState.value = LoadState.Loading }) {
            service.updateAppointState(map)
        }
        // A GaiaException thrown while handling success is reported as an error
        try {
            if (result is Result.Success) {
                appointStateState.value = LoadState.Loaded(OperateResult(state, result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            appointStateState.value = LoadState.LoadError(result.exception)
        }
    }

    fun changeMaintenanceState(
        id: Int
    ) = launch {
        val map = hashMapOf<String, Any?>()
        map["id"] = id
        // The string "0" is always sent as maintenanceState, whatever id is passed.
        map["maintenanceState"] = "0"

        var result = call({ maintenanceState.value = LoadState.Loading }) {
            service.updateMaintenanceState(map)
        }
        // A GaiaException thrown while handling success is reported as an error
        try {
            if (result is Result.Success) {
                maintenanceState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            maintenanceState.value = LoadState.LoadError(result.exception)
        }
    }

    companion object {}
}
