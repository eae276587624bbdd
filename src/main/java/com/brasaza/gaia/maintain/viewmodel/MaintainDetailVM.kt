/*
 * Backs a maintenance detail screen. Each public method launches a coroutine, publishes Loading on
 * its own LiveData, runs the service request inside call, then publishes Loaded or LoadError on
 * that same LiveData. The detail load and the remark-list load share lastTime, a paging cursor
 * read from each remark page. getMaintainDetail therefore sets the starting point for later
 * getMaintainRemarkList pages.
 */
package com.brasaza.gaia.maintain.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.maintain.model.MaintainDetail
import com.brasaza.gaia.maintain.model.MaintainRemarkModel
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onFailure
import unnamed.AppHelper
import unnamed.MaintainApi

class MaintainDetailVM(private val service: MaintainApi) : BaseViewModel() {
    /**
     * Paging cursor for remarks: null until a remark page with data arrives, then passed unchanged
     * to the next page request.
     */
    private var lastTime: String? = null
    /**
     * Pairs the detail with its first remark page so detailState delivers both in one Loaded
     * value.
     */
    data class MaintainDetailDataWrapper(val detailData: MaintainDetail? = null, val remarkList: PageList<MaintainRemarkModel>? = null)

    val detailState = MutableLiveData<LoadState>()
    val ignoreState = MutableLiveData<LoadState>()
    val mileageState = MutableLiveData<LoadState>()
    val remarkState = MutableLiveData<LoadState>()
    val remarkListState = MutableLiveData<LoadState>()
    fun getMaintainDetail(id: String) = launch {
        detailState.value = LoadState.Loading
        /**
         * The two requests run one after the other, and a null detail throws before the remark
         * list is requested.
         */
        call {
            val detailResponse = service.getMaintainDetail(id)
            val dataWrapper = detailResponse.unwrap() ?: throw AppHelper.nullDataError
            val remarkListResponse = service.getMaintainRemarkList(id)
            remarkListResponse.data?.let { lastTime = it.lastTime }
            // Repackages the combined result with code 0 so it takes the same onSuccess path as a
            // single service response.
            GaiaResponse(0, MaintainDetailDataWrapper(dataWrapper, remarkListResponse.data))
        }.onSuccess {
            detailState.value = LoadState.Loaded(it)
        }.onError {
            detailState.value = LoadState.LoadError(it)
        }
    }

    fun ignoreMaintain(id: String, type: String) = launch {
        ignoreState.value = LoadState.Loading
        call {
            service.ignoreMaintain(id, hashMapOf<String, String>().apply {
                put("ignoreType", type)
            })
        }.onSuccess {
            ignoreState.value = LoadState.Loaded(it)
        }.onError {
            ignoreState.value = LoadState.LoadError(it)
        }
    }

    fun updateMileage(id: String, mileage: String) = launch {
        mileageState.value = LoadState.Loading
        call {
            service.updateMileage(id, hashMapOf<String, String>().apply {
                put("mileage", mileage)
            })
        }.onSuccess {
            mileageState.value = LoadState.Loaded(it)
        }.onError {
            mileageState.value = LoadState.LoadError(it)
        }
    }

    fun sendMaintainRemark(clueId: String, remark: String) = launch {
        call {
            remarkState.value = LoadState.Loading
            service.addRemark(clueId, mapOf("remark" to remark))
        }.onSuccess {
            // Loaded carries the submitted remark text rather than the service response, so
            // observers receive exactly what was sent.
            remarkState.value = LoadState.Loaded(remark)
        }.onError {
            remarkState.value = LoadState.LoadError(it)
        }
    }

    fun getMaintainRemarkList(id: String?) = launch {
        call {
            remarkListState.value = LoadState.Loading
            // A null id stops here, before any request is sent.
            if (id == null) throw AppHelper.nullDataError
            // page size 20, continuing after the last loaded item
            service.getMaintainRemarkList(id, 20, lastTime)
        }.onSuccess {
            remarkListState.value = LoadState.Loaded(it)
            // A null page leaves the cursor unchanged, so the next call asks for the same page
            // again.
            if (it != null) {
                lastTime = it.lastTime
            }
        }.onError {
            remarkListState.value = LoadState.LoadError(it)
        }
    }

}
