/*
 * Loads an appointment's detail, pages its remarks, adds a remark and checks whether it can be
 * appealed, and publishes each outcome through its own LiveData load state. Every method launches
 * a coroutine and passes call a block that sets Loading plus the request. A Success becomes
 * Loaded, and an Error or a GaiaException becomes LoadError. The detail load also fetches the
 * first remark page and stores its lastTime cursor, which getRemarkList sends and then advances,
 * so detail should load before remarks are paged.
 */
package com.brasaza.gaia.appointment.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.AppointDetail
import com.brasaza.gaia.appointment.model.AppointRemark
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.IsInstallEnum
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import unnamed.AppHelper
import unnamed.AppointmentApi

/**
 * 预约单详情 vm
 */

class AppointDetailVM constructor(private val service: AppointmentApi) : BaseViewModel() {
    private val detailLiveData = MutableLiveData<LoadState>()
    val detailState: MutableLiveData<LoadState>
        get() = detailLiveData
    private val remarkLiveData = MutableLiveData<LoadState>()
    val remarkState: MutableLiveData<LoadState>
        get() = remarkLiveData
    private val addRemarkLiveData = MutableLiveData<LoadState>()
    val addRemarkState: MutableLiveData<LoadState>
        get() = addRemarkLiveData
    private val isAppealLiveData = MutableLiveData<LoadState>()
    val isAppealState: MutableLiveData<LoadState>
        get() = isAppealLiveData

    /**
     * Remark paging cursor: null asks for the first page; set by the detail load and replaced
     * after each successful getRemarkList.
     */
    private var lastTime: String? = null

    @Keep
    data class AppointDetailResult(
        var appointDetail: AppointDetail? = null,
        var remark: PageList<AppointRemark>? = null
    )

    /**
     * Detail and first remark page are combined into one AppointDetailResult; if unwrap yields
     * null, AppHelper.nullDataError is thrown instead.
     */
    fun getAppointmentDetail(id: Int) = launch {
        call({
            detailLiveData.value = LoadState.Loading
        }) {
            service.getAppointDetail(id).unwrap()
                ?.let { info ->
                    val values = service.getAppointRemarkList(id, null).data
                    values?.let { lastTime = it.lastTime }
                    // The appeal check runs only for a NOTARRIVE appointment with isInstall YES;
                    // it launches on its own and reports to isAppealState, not to detailState.
                    if (info.state == AppointState.NOTARRIVE.value && info.isInstall == IsInstallEnum.YES.code) {
                        getIsAppeal(id)
                    }
                    GaiaResponse(0, data = AppointDetailResult(info, values))
                } ?: throw AppHelper.nullDataError
        }.let { result ->
            try {
                // An Error is rethrown so the catch turns any GaiaException into a Result.Error;
                // the Success branch yields Unit, so after this let only a failure is a
                // Result.Error.
                when (result) {
                    is Result.Success -> {
                        detailLiveData.value = LoadState.Loaded(data = result.data)
                    }
                    is Result.Error -> throw result.exception
                }
            } catch (e: GaiaException) {
                Result.Error(e)
            }
        }.takeIf { it is Result.Error }?.let {
            detailLiveData.value = LoadState.LoadError((it as Result.Error).exception)
        }
    }

    fun getRemarkList(id: Int) = launch {
        call({
            remarkLiveData.value = LoadState.Loading
        }) {
            service.getAppointRemarkList(id, lastTime)
        }.let { result ->
            try {
                when (result) {
                    is Result.Success -> {
                        // A null page sets the cursor back to null, so the next call starts from
                        // the first page again.
                        lastTime = result.data?.lastTime
                        remarkLiveData.value = LoadState.Loaded(data = result.data)
                    }
                    is Result.Error -> throw result.exception
                }
            } catch (e: GaiaException) {
                Result.Error(e)
            }
        }.takeIf { it is Result.Error }?.let {
            remarkLiveData.value = LoadState.LoadError((it as Result.Error).exception)
        }
    }

    fun addRemark(id: Int, remarkInfo: String) = launch {
        call({
            addRemarkLiveData.value = LoadState.Loading
        }) {
            // The remark text is sent as a map under the key remarkInfo.
            service.addAppointRemark(id, hashMapOf("remarkInfo" to remarkInfo))
        }.let { result ->
            try {
                when (result) {
                    is Result.Success -> {
                        addRemarkLiveData.value = LoadState.Loaded(data = result.data)
                    }
                    is Result.Error -> throw result.exception
                }
            } catch (e: GaiaException) {
                Result.Error(e)
            }
        }.takeIf { it is Result.Error }?.let {
            addRemarkLiveData.value = LoadState.LoadError((it as Result.Error).exception)
        }
    }

    /**
     * Also started from getAppointmentDetail when the appeal condition holds.
     */
    fun getIsAppeal(id: Int) = launch {
        call({
            isAppealLiveData.value = LoadState.Loading
        }) {
            service.isAppealable(id)
        }.let { result ->
            try {
                when (result) {
                    is Result.Success -> {
                        isAppealLiveData.value = LoadState.Loaded(data = result.data)
                    }
                    is Result.Error -> throw result.exception
                }
            } catch (e: GaiaException) {
                Result.Error(e)
            }
        }.takeIf { it is Result.Error }?.let {
            isAppealLiveData.value = LoadState.LoadError((it as Result.Error).exception)
        }
    }
}
