/*
 * Tracks two network actions as LiveData states: fetching the list of insurance companies, and
 * sending a rescue's insurance push settings. Each action sets its state to Loading and runs the
 * RescueApi request through call. It then posts Loaded with the success data, or LoadError with
 * the exception.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import unnamed.RescueApi
import com.brasaza.gaia.rescue.model.RescueInsurancePushModel
import kotlinx.coroutines.launch

class RescueInsurancePushVM(
    private val service: RescueApi
) : BaseViewModel() {

    val companyListState: MutableLiveData<LoadState> = MutableLiveData()
    val updateState: MutableLiveData<LoadState> = MutableLiveData()

    fun loadInsuranceCompanyList() = launch {
        companyListState.value = LoadState.Loading
        // This is a var so that the catch block can turn a success into an error, which the check
        // below then reports.
        var result: Result<*> = call { service.getInsuranceCompanies() }
        // A failure while handling the loaded data is reported as an error
        try {
            if (result is Result.Success) {
                companyListState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // This branch catches an error returned by call and also one caught above, so both end as
        // LoadError.
        if (result is Result.Error) {
            companyListState.value = LoadState.LoadError(result.exception)
        }
    }

    fun updateInsuranceCompanyInfo(
        id: String,
        isPush: Boolean,
        pushTime: String?,
        insuranceCompany: String?
    ) = launch {
        updateState.value = LoadState.Loading
        // The id travels on its own, while isPush, pushTime and insuranceCompany are sent together
        // as one RescueInsurancePushModel. pushTime and insuranceCompany may be null.
        var result: Result<*> = call {
            service.pushInsurance(
                id,
                RescueInsurancePushModel(isPush, pushTime, insuranceCompany)
            )
        }
        try {
            if (result is Result.Success) {
                updateState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            updateState.value = LoadState.LoadError(result.exception)
        }
    }

}
