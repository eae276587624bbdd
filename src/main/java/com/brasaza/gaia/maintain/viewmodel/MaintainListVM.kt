/*
 * Loads a paged list of maintenance records from MaintainApi and publishes each stage to LiveData
 * as a LoadState. Each load sets Loading, runs the request inside call, then posts Loaded on
 * success or LoadError on failure. First-page loads write listState and next-page loads write
 * moreListState, so a view can tell a refresh from an appended page. Both share the page counter:
 * getMaintainList resets it to 1 and getMoreMaintainList steps it forward, so a first-page load is
 * expected before any next-page load.
 */
package com.brasaza.gaia.maintain.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.maintain.model.MaintainListResult
import kotlinx.coroutines.launch
import unnamed.MaintainApi

class MaintainListVM(private val service: MaintainApi) : BaseViewModel() {

    val listState = MutableLiveData<LoadState>()
    val moreListState = MutableLiveData<LoadState>()
    /**
     * Last page number requested; only the two loaders change it.
     */
    private var page: Int = 1

    /**
     * When isPending is true the pending-list endpoint is used, which takes no tab type, so type
     * is ignored.
     */
    fun getMaintainList(type: String, keyword: String?, isPending: Boolean) = launch {
        listState.value = LoadState.Loading
        this@MaintainListVM.page = 1
        var result = call {
            if (isPending) {
                service.getMaintainPendingList(key = keyword, pageNum = this@MaintainListVM.page)
            } else {
                service.getMaintainList(tabType = type, key = keyword, pageNum = this@MaintainListVM.page)
            }
        }
        // A failure while publishing the data is reported as a load error
        try {
            if (result is Result.Success<MaintainListResult>) {
                listState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // Reached when call returned an error and also when publishing threw, so either failure
        // ends in one LoadError.
        if (result is Result.Error) {
            listState.value = LoadState.LoadError(result.exception)
        }
    }

    fun getMoreMaintainList(type: String, keyword: String? = null, isPending: Boolean = false) = launch {
        moreListState.value = LoadState.Loading
        // Advanced before the request, so after a refresh at page 1 this asks for page 2, and a
        // failure returns it to 1.
        this@MaintainListVM.page += 1
        var result = call {
            if (isPending) {
                service.getMaintainPendingList(key = keyword, pageNum = this@MaintainListVM.page)
            } else {
                service.getMaintainList(tabType = type, key = keyword, pageNum = this@MaintainListVM.page)
            }
        }
        // A failure while publishing the data is reported as a load error
        try {
            if (result is Result.Success<MaintainListResult>) {
                moreListState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            // Roll back the page so the next attempt requests the same page again
            this@MaintainListVM.page -= 1
            moreListState.value = LoadState.LoadError(result.exception)
        }
    }
}
