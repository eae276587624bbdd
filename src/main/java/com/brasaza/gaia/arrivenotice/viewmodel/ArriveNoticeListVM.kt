/*
 * Loads arrive notices in pages of 20 through the service and reports Loading, Loaded or LoadError
 * in loadState. Paging uses a cursor: the lastTime from each successful response goes out as
 * preTime on the next load-more call. A refresh clears the cursor, so the first page is requested
 * again.
 */
package com.brasaza.gaia.arrivenotice.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import unnamed.ArriveNoticeApi

class ArriveNoticeListVM(private val service: ArriveNoticeApi) : BaseViewModel() {

    val loadState = MutableLiveData<LoadState>()

    private var lastTime: String? = null

    fun getList(isLoadMore: Boolean) =
        launch {
            val hashMap = HashMap<String, Any>()
            hashMap["pageSize"] = 20
            // A refresh drops the cursor. With no preTime in the map, the request gets the first
            // page.
            if (!isLoadMore) {
                //刷新
                lastTime = null
            }
            if (lastTime != null) {
                hashMap["preTime"] = lastTime!!
            }

            call {
                loadState.value = LoadState.Loading
                service.getArriveNoticeList(hashMap)
            }.onSuccess {
                // A null response sets the cursor back to null, so the next load-more call also
                // asks for the first page.
                lastTime = it?.lastTime
                loadState.value = LoadState.Loaded(it)
            }.onError {
                loadState.value = LoadState.LoadError(exception)
            }
        }
}
