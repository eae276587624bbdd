/*
 * Holds the screen state for accident follow-up: a list, its next pages, one record's detail, and
 * marking a record not arrived or arrived. Each of the five LiveData fields belongs to one
 * request. Every request sets its field to Loading, runs the service call inside call, then sets
 * Loaded with the result or LoadError with the failure. The list and more-list requests share the
 * lastTime cursor, so getAccidentFollowList should run before getMoreAccidentFollowList.
 */
package com.brasaza.gaia.accident_follow.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.accident_follow.model.AccidentFollowUpdateCheckModel
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.LoadState.LoadError
import com.brasaza.gaia.core.net.LoadState.Loaded
import com.brasaza.gaia.core.net.LoadState.Loading
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onFailure
import unnamed.AccidentFollowApi
import unnamed.AppHelper

class AccidentFollowVM(private val service: AccidentFollowApi) : BaseViewModel() {

    /**
     * Paging cursor taken from the latest list response. It is null until the first list load, and
     * null again if a response has no data.
     */
    private var lastTime: String? = null

    //事故跟进列表LiveData
    val listState = MutableLiveData<LoadState>()
    //事故跟进更多列表LiveData
    val moreListState = MutableLiveData<LoadState>()
    //事故跟进详情LiveData
    val detailState = MutableLiveData<LoadState>()
    //事故跟进未到达LiveData
    val notArriveState = MutableLiveData<LoadState>()
    //事故跟进到达LiveData
    val arriveState = MutableLiveData<LoadState>()


    /**
     * 获取事故跟进列表
     */
    fun getAccidentFollowList(keyword: String?) = launch {
        listState.value = Loading
        call {
            // Omits the cursor, so the list starts over; the returned lastTime replaces any
            // earlier one.
            service.getAccidentFollowList(condition = keyword).also {
                lastTime = it.data?.lastTime
            }
        }.onSuccess {
            listState.value = Loaded(it)
        }.onFailure {
            listState.value = LoadError(it)
        }
    }


    /**
     * 获取事故跟进更多列表
     */
    fun getMoreAccidentFollowList(keyword: String?) = launch {
        moreListState.value = Loading
        call {
            // Sends the stored cursor to get the next page, then moves the cursor forward from
            // that response. Calls in sequence therefore page onward one after another.
            service.getAccidentFollowList(lastTime, keyword).also {
                lastTime = it.data?.lastTime
            }
        }.onSuccess {
            moreListState.value = Loaded(it)
        }.onFailure {
            moreListState.value = LoadError(it)
        }
    }


    /**
     * 获取事故跟进详情
     */
    fun getAccidentFollowDetail(id: String?) = launch {
        detailState.value = Loading
        call {
            // A null or blank id fails before any request is sent, and the error reaches
            // detailState as LoadError.
            if (id.isNullOrBlank()) throw AppHelper.nullDataError
            service.getAccidentFollowDetail(id)
        }.onSuccess {
            detailState.value = Loaded(it)
        }.onFailure {
            detailState.value = LoadError(it)
        }
    }


    /**
     * 更新未到达现场
     */
    fun updateAccidentFollowNotArrive(id: String) = launch {
        notArriveState.value = Loading
        call {
            service.markNotBack(id)
        }.onSuccess {
            notArriveState.value = Loaded(it)
        }.onFailure {
            notArriveState.value = LoadError(it)
        }
    }


    /**
     * 更新事故跟进已到达
     */
    fun updateAccidentFollowArrived(model: AccidentFollowUpdateCheckModel) =
        launch {
            arriveState.value = Loading
            call {
                service.markArrived(model)
            }.onSuccess {
                arriveState.value = Loaded(it)
            }.onFailure {
                arriveState.value = LoadError(it)
            }
        }

    companion object

}
