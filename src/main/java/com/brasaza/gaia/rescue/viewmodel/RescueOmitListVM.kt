/*
 * Loads the rescue omission list page by page and reports progress through two LiveData streams,
 * one for the first page and one for later pages. Each response stores its lastTime cursor, which
 * the next load-more request sends as preTime. getRescueOmitList must therefore run before
 * getMoreRescueOmitList so paging continues from the right point.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import unnamed.RescueApi

/**
 *
 * 救援遗漏列表ViewModel
 */
class RescueOmitListVM (private val service: RescueApi) : BaseViewModel() {

    private val listState = MutableLiveData<LoadState>()

    private val moreState = MutableLiveData<LoadState>()

    fun getListState() = listState
    fun getMoreState() = moreState

    // 参数用于下一页查询
    private var lastTime: String? = null

    fun getRescueOmitList(status: String?, keyword: String?) = launch {
        listState.value = LoadState.Loading
        var result = call { service.getRescueOmitList(status, condition = keyword).apply {
            // The cursor is overwritten on every first-page load, which restarts paging. It
            // becomes null when the response has no data or page list.
            lastTime = data?.pageList?.lastTime
        }}

        // A GaiaException thrown while publishing Loaded is turned into an Error, so it reaches
        // observers through LoadError below.
        try {
            if (result is Result.Success) listState.value = LoadState.Loaded(result.data)
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) listState.value = LoadState.LoadError(result.exception)
    }

    fun getMoreRescueOmitList(status: String?, keyword: String?) = launch {
        moreState.value = LoadState.Loading
        // preTime sends the cursor saved by the previous response, and this request's own lastTime
        // then replaces it for the page after.
        var result = call { service.getRescueOmitList(status, preTime = lastTime, condition = keyword).apply {
            lastTime = data?.pageList?.lastTime
        }}

        try {
            if (result is Result.Success) moreState.value = LoadState.Loaded(result.data)
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) moreState.value = LoadState.LoadError(result.exception)
    }

}
