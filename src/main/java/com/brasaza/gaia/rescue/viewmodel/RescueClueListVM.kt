/*
 * Loads rescue clue lists and rejected clue lists page by page, fetches the rejected count and
 * confirms a payment. Each request publishes its progress on its own LiveData as a LoadState:
 * Loading, then Loaded or LoadError. A first-page call saves the cursor from its response. A
 * "more" call sends that cursor and replaces it with the new one, so first-page calls must come
 * before paging, and calling one again restarts paging. The clue list and the reject list keep
 * separate cursors.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.model.RescueClue
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.model.RescueListRequest
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onFailure
import com.brasaza.gaia.core.net.onSuccess
import unnamed.RescueApi

class RescueClueListVM(private val service: RescueApi) : BaseViewModel() {

    val listState = MutableLiveData<LoadState>()
    val moreListState = MutableLiveData<LoadState>()

    // Paging cursor of the rescue clue list
    private var lastTime: String? = null
    /**
     * Sends null as the cursor, which asks for the first page. Inside the call block it saves the
     * response's pageList.lastTime for getMoreRescueList; with no data, the saved cursor is null.
     */
    fun getRescueList(
        status: String?,
        keyword: String?,
        orgIds: ArrayList<Int>?,
        onlySelf: Boolean
    ) =
        launch() {
            listState.value = LoadState.Loading
            call<RescueClue>() {
                service.listRescueClues(
                    RescueListRequest(
                        status,
                        keyword,
                        orgIds,
                        null,
                        oneself = onlySelf
                    )
                ).apply {
                    lastTime = this.data?.pageList?.lastTime
                }
            }.onSuccess {
                listState.value = LoadState.Loaded(it)
            }.onFailure {
                listState.value = LoadState.LoadError(it)
            }
        }


    /**
     * Sends the saved lastTime and overwrites it with the response's cursor. If the response has
     * no pageList, the next call sends null, just as getRescueList does. The cursor is kept
     * whatever filters are passed, so changing status, keyword, orgIds or onlySelf needs
     * getRescueList first.
     */
    fun getMoreRescueList(
        status: String?,
        keyword: String?,
        orgIds: ArrayList<Int>?,
        onlySelf: Boolean
    ) = launch() {
        moreListState.value = LoadState.Loading
        call<RescueClue>() {
            service.listRescueClues(
                RescueListRequest(
                    status,
                    keyword,
                    orgIds,
                    lastTime,
                    oneself = onlySelf
                )
            ).apply {
                lastTime = this.data?.pageList?.lastTime
            }
        }.onSuccess {
            moreListState.value = LoadState.Loaded(it)
        }.onFailure {
            moreListState.value = LoadState.LoadError(it)
        }

    }

    val rejectListState = MutableLiveData<LoadState>()
    // Paging cursor of the rejected rescue list
    private var rejectLastTime: String? = null
    /**
     * The response data is the PageList itself, so the cursor is read from data.lastTime rather
     * than from data.pageList.
     */
    fun getRejectRescueList() = launch {
        rejectListState.value = LoadState.Loading
        call<PageList<RescueClueItem>> { service.getRejectRescueList().apply {
            rejectLastTime = this.data?.lastTime
        } }.onSuccess {
            rejectListState.value = LoadState.Loaded(it)
        }.onFailure {
            rejectListState.value = LoadState.LoadError(it)
        }
    }

    val moreRejectListState = MutableLiveData<LoadState>()
    /**
     * Pages the reject list with rejectLastTime and replaces it after each response, following the
     * same rules as the clue list.
     */
    fun getMoreRejectRescueList() = launch {
        moreRejectListState.value = LoadState.Loading
        call<PageList<RescueClueItem>> { service.getRejectRescueList(rejectLastTime).apply {
            rejectLastTime = this.data?.lastTime
        } }.onSuccess {
            moreRejectListState.value = LoadState.Loaded(it)
        }.onFailure {
            moreRejectListState.value = LoadState.LoadError(it)
        }
    }

    val rejectCountState = MutableLiveData<LoadState>()
    fun getRejectRescueCount() = launch() {
        rejectCountState.value = LoadState.Loading
        call<Int> { service.getRejectCount() }.onSuccess {
            rejectCountState.value = LoadState.Loaded(it)
        }.onFailure {
            rejectCountState.value = LoadState.LoadError(it)
        }
    }

    val payState = MutableLiveData<LoadState>()

    /**
     * Unlike the other requests, this one sets Loading inside the call block rather than before
     * it.
     */
    fun payConfirm(cluId: String?) = launch(){
        call<Unit> {
            payState.value = LoadState.Loading
            service.confirmPayment(cluId!!)
        }.onSuccess {
            payState.value = LoadState.Loaded(it)
        }.onFailure {
            payState.value = LoadState.LoadError(it)
        }
    }
}
