package com.brasaza.gaia.appointment.vehicelpicker

import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.launch
import unnamed.AppointmentApi
import unnamed.jf

/**
 * Brand, serial and type each keep their own load state, so every level can show loading or errors
 * on its own.
 */
class VehiclePickerVM(private val service: AppointmentApi) : BaseViewModel() {

    val brandsState = jf<LoadState>()
    val serialsState = jf<LoadState>()
    val typesState = jf<LoadState>()

    /**
     * All three levels use VehicleBrand as their model.
     */
    val brandSelection = jf<VehicleBrand>()
    val serialSelection = jf<VehicleBrand>()
    val typeSelection = jf<VehicleBrand>()

    /**
     * Loading is set before the request, and each outcome ends as Loaded or LoadError on
     * brandsState.
     */
    fun getVehicleBrands() = launch {
        call(
            preExecute = { brandsState.a(LoadState.Loading) },
            catchException = true,
            block = {
                service.getVehicleBrands()
            }
        ).onSuccess {
            brandsState.a(LoadState.Loaded(it))
        }.onFailure {
            brandsState.a(LoadState.LoadError(it))
        }
    }

    /**
     * Calls share serialsState, so overlapping calls leave whichever result finishes last.
     */
    fun getVehicleSerials(brandId: Int) = launch {
        call(
            preExecute = { serialsState.a(LoadState.Loading) },
            catchException = true,
            block = {
                service.getSerialsByBrand(brandId)
            }
        ).onSuccess {
            serialsState.a(LoadState.Loaded(it))
        }.onFailure {
            serialsState.a(LoadState.LoadError(it))
        }
    }

    fun getVehicleTypes(serialId: Int) = launch {
        call(
            preExecute = { typesState.a(LoadState.Loading) },
            catchException = true,
            block = {
                service.getVehicleTypes(serialId)
            }
        ).onSuccess {
            typesState.a(LoadState.Loaded(it))
        }.onFailure {
            typesState.a(LoadState.LoadError(it))
        }
    }
}
