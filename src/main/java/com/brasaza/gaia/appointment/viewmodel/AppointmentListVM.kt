/*
 * Loads one page of appointments, either today's appointments or the general list, and publishes
 * Loading, then Loaded or LoadError, on loadState. getList builds the request from optional
 * filters and a paging cursor. The cursor is the time and id of the last item, and it is kept
 * between calls so that a next-page request continues after the previous page. Today's response
 * carries the page plus a total count, while the general response is the page itself, so allCount
 * is null there.
 */
package com.brasaza.gaia.appointment.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.AppointList
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AppointmentApi

class AppointmentListVM(private val service: AppointmentApi) : BaseViewModel() {

    /**
     * Paging cursor taken from the last response and sent as preTime and preId; while both are
     * null the request carries no cursor.
     */
    private var lastTime: String? = null
    private var lastId: String? = null

    val loadState = MutableLiveData<LoadState>()

    /**
     * Returned inside LoadState.Loaded. allCount is filled only for today's list.
     */
    @Keep
    data class AppointListResult(var pageList: PageList<AppointList>? = null, var allCount: Int? = null)

    fun getList(state: Int?, nameOrPhone: String?, isToday: Boolean, isNextPage: Boolean) =
        launch {
            val params = hashMapOf<String, Any?>()
            state?.let {
                params["state"] = it
            }
            // Every request asks for a fixed page of 20 items.
            params["pageSize"] = 20
            nameOrPhone?.let {
                params["nameOrPhone"] = it
            }
            // A fresh load drops the paging cursor
            if (!isNextPage) {
                lastTime = null
                lastId = null
            }
            lastTime?.let {
                params["preTime"] = it
            }
            lastId?.let {
                params["preId"] = it
            }

            // The cursor is overwritten from each response. A response without one resets it to
            // null, so the next isNextPage call gets the first page again.
            val result = call {
                loadState.value = LoadState.Loading
                if (isToday) {
                    val resp = service.getTodayAppoints(params).unwrap(true)
                    lastTime = resp?.pageNextList?.lastTime
                    lastId = resp?.pageNextList?.lastId
                    GaiaResponse(0, AppointListResult(resp?.pageNextList, resp?.allCount))
                } else {
                    val resp = service.getAppointList(params).unwrap(true)
                    lastTime = resp?.lastTime
                    lastId = resp?.lastId
                    GaiaResponse(0, AppointListResult(resp, null))
                }
            }

            result.onSuccess {
                loadState.value = LoadState.Loaded(it)
            }
            result.onError {
                loadState.value = LoadState.LoadError(exception)
            }
        }
}
