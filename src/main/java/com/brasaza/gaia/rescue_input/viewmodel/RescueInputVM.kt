/*
 * Sends rescue clue and pending-SMS requests through RescueInputApi and reports each request's
 * progress to the UI through its own LiveData. Each state moves through Loading, then Loaded or
 * LoadError. The two SMS list loaders share the lastTime cursor, so getRescueConfirmSMSList should
 * run before getMoreRescueConfirmSMSList. Otherwise the "more" request is sent with a null cursor.
 */
package com.brasaza.gaia.rescue_input.viewmodel

import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.launch
import unnamed.RescueInputApi

class RescueInputVM(private val service: RescueInputApi) : BaseViewModel() {

    /**
     * Each operation has its own state holder, so observers can follow a confirm, merge or delete
     * without seeing results from the list loads.
     */
    val addState = MutableLiveData<LoadState>()
    val mergeState = MutableLiveData<LoadState>()
    val analysisState = MutableLiveData<LoadState>()
    val confirmSmsListState = MutableLiveData<LoadState>()
    val moreConfirmSmsListState = MutableLiveData<LoadState>()
    val deleteState = MutableLiveData<LoadState>()

    /**
     * Paging cursor taken from the last list response. It is null before the first load, and also
     * when a response carries no data.
     */
    private var lastTime: String? = null

    /**
     * 确认线索
     */
    fun addRescueInputInfo(uploadData: RescueClipAnalysisResult) = launch {
        call {
            addState.value = LoadState.Loading
            service.manualImport(uploadData)
        }.onSuccess {
            addState.value = LoadState.Loaded(it)
        }.onError {
            addState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 合并线索
     */
    fun mergeRescueInput(result: RescueClipAnalysisResult) = launch {
        call {
            mergeState.value = LoadState.Loading
            service.mergeClue(result)
        }.onSuccess {
            mergeState.value = LoadState.Loaded(it)
        }.onError {
            mergeState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 获取救援内容分析结果
     */
    fun getRescueContentAnalysis(message: String, recordId: String?) = launch {
        call {
            analysisState.value = LoadState.Loading
            // recordId is sent only when it is non-empty. For example, ("help", "") sends just
            // {message=help}.
            val map = HashMap<String, String>()
            map["message"] = message
            if (!recordId.isNullOrEmpty()) {
                map["recordId"] = recordId
            }
            service.analyzeMessage(map)
        }.onSuccess {
            analysisState.value = LoadState.Loaded(it)
        }.onError {
            analysisState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 获取待确认SMS列表
     */
    fun getRescueConfirmSMSList() = launch {
        // Unlike the other operations, the list loaders set Loading before entering call.
        confirmSmsListState.value = LoadState.Loading
        call {
            val response = service.getNeedConfirmSMSList()
            val list = response.data
            // This is overwritten on every first-page load, so a refresh restarts paging from the
            // newest cursor.
            lastTime = list?.lastTime
            response
        }.onSuccess {
            confirmSmsListState.value = LoadState.Loaded(it)
        }.onError {
            confirmSmsListState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 获取更多待确认SMS列表
     */
    fun getMoreRescueConfirmSMSList() = launch {
        moreConfirmSmsListState.value = LoadState.Loading
        call {
            // Passes the cursor from the previous page, then replaces it with the cursor this page
            // returns.
            val response = service.getNeedConfirmSMSList(lastTime)
            val list = response.data
            lastTime = list?.lastTime
            response
        }.onSuccess {
            moreConfirmSmsListState.value = LoadState.Loaded(it)
        }.onError {
            moreConfirmSmsListState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 删除待确认SMS
     */
    fun deleteRescueConfirmSMS(recordId: String?) = launch {
        call {
            deleteState.value = LoadState.Loading
            // recordId must not be null here.
            service.deleteNotConfirmedMessage(recordId!!)
        }.onSuccess {
            deleteState.value = LoadState.Loaded(it)
        }.onError {
            deleteState.value = LoadState.LoadError(it)
        }
    }

}
