/*
 * Loads the three levels of a vehicle choice from AppointmentApi: brands, then series for a brand
 * id, then types for a series id. Each request's progress is published as LoadState LiveData. Each
 * loader launches a coroutine that posts Loading before the request, then Loaded with the result
 * or LoadError with the failure. The three selection LiveData, all typed VehicleBrand, are not set
 * by any method here.
 */
package com.brasaza.gaia.appointment.vehicelpicker

import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onFailure
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AppointmentApi
import androidx.lifecycle.MutableLiveData

class VehiclePickerVM(private val service: AppointmentApi) : BaseViewModel() {

    /**
     * postValue is used throughout so the loaders can publish from a background coroutine. If
     * several posts arrive before the main thread runs, observers receive only the latest one.
     */
    val brandsState = MutableLiveData<LoadState>()
    val serialsState = MutableLiveData<LoadState>()
    val typesState = MutableLiveData<LoadState>()

    val brandSelection = MutableLiveData<VehicleBrand>()
    val serialSelection = MutableLiveData<VehicleBrand>()
    val typeSelection = MutableLiveData<VehicleBrand>()

    fun getVehicleBrands() = launch {
        call(
            before = { brandsState.postValue(LoadState.Loading) },
            block = {
                service.getVehicleBrands()
            }
        ).onSuccess {
            brandsState.postValue(LoadState.Loaded(it))
        }.onFailure {
            brandsState.postValue(LoadState.LoadError(it))
        }
    }

    fun getVehicleSerials(brandId: Int) = launch {
        call(
            before = { serialsState.postValue(LoadState.Loading) },
            block = {
                service.getSerialsByBrand(brandId)
            }
        ).onSuccess {
            serialsState.postValue(LoadState.Loaded(it))
        }.onFailure {
            serialsState.postValue(LoadState.LoadError(it))
        }
    }

    fun getVehicleTypes(serialId: Int) = launch {
        call(
            before = { typesState.postValue(LoadState.Loading) },
            block = {
                service.getVehicleTypes(serialId)
            }
        ).onSuccess {
            typesState.postValue(LoadState.Loaded(it))
        }.onFailure {
            typesState.postValue(LoadState.LoadError(it))
        }
    }
}
