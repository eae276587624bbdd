/*
 * Loads an arrival notice's detail together with its first page of remarks as one combined result,
 * pages further remarks, posts new remarks and fetches related records. Each operation launches
 * its own coroutine and reports Loading, Loaded or LoadError through its own LiveData. The remark
 * cursor lastTime is shared: the detail load seeds it and each remark page replaces it, so
 * getRemarkList depends on a prior getArriveNoticeDetail.
 */
package com.brasaza.gaia.arrivenotice.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeDetail
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.ClueRemark
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import unnamed.ArriveNoticeApi

class ArriveNoticeDetailVM(private val service: ArriveNoticeApi) : BaseViewModel() {

    val detailState = MutableLiveData<LoadState>()
    val remarkState = MutableLiveData<LoadState>()
    val addRemarkState = MutableLiveData<LoadState>()
    val recordsState = MutableLiveData<LoadState>()

    /**
     * Paging cursor sent to getArriveNoticeRemarkList; the detail load sends null and stores the
     * returned lastTime.
     */
    private var lastTime: String? = null

    fun getArriveNoticeDetail(noticeId: Int, vin: String?) = launch {
        call(before = { detailState.value = LoadState.Loading }) {
            val detail = service.getArriveNoticeDetail(noticeId).unwrap()
            // Remarks are read with .data rather than unwrap, so a missing page leaves remark null
            // and lastTime unchanged.
            val remark = service.getArriveNoticeRemarkList(noticeId, null).data
            remark?.let { lastTime = it.lastTime }
            // Runs in its own coroutine and reports through recordsState, so the detail result
            // doesn't wait for it. A null vin or phone is sent as an empty string.
            getArriveNoticeRecords(vin ?: "", detail?.phone ?: "")
            // Wraps both parts in a GaiaResponse with code 0, so call gets the same response type
            // the service returns.
            GaiaResponse(0, ArriveNoticeDetailResult(detail, remark))
        }.onSuccess {
            detailState.value = LoadState.Loaded(it)
        }.onError { detailState.value = LoadState.LoadError(it) }
    }

    fun getRemarkList(remindId: Int) = launch {
        call(before = { remarkState.value = LoadState.Loading }) {
            service.getArriveNoticeRemarkList(remindId, lastTime)
        }.onSuccess {
            // A null page resets lastTime to null, so the next request is sent without a cursor.
            lastTime = it?.lastTime
            remarkState.value = LoadState.Loaded(it)
        }.onError {
            remarkState.value = LoadState.LoadError(it)
        }
    }

    fun addRemark(remindId: Int, remarkInfo: String) = launch {
        val requestBody = HashMap<String, Any>()
        requestBody["remindId"] = remindId
        requestBody["remark"] = remarkInfo
        call(before = { addRemarkState.value = LoadState.Loading }) {
            service.addArriveNoticeRemark(requestBody)
        }.onSuccess {
            addRemarkState.value = LoadState.Loaded(it)
        }.onError { addRemarkState.value = LoadState.LoadError(it) }
    }

    /**
     * Has no before block, so recordsState never receives Loading.
     */
    private fun getArriveNoticeRecords(vin: String, phone: String) =
        launch {
            call {
                service.getArriveNoticeRecords(vin, phone)
            }.onSuccess {
                recordsState.value = LoadState.Loaded(it)
            }.onError {
                recordsState.value = LoadState.LoadError(it)
            }
        }

    @Keep
    data class ArriveNoticeDetailResult(
        var arriveNoticeDetail: ArriveNoticeDetail? = null,
        var remark: PageList<ClueRemark>? = null
    )

}
