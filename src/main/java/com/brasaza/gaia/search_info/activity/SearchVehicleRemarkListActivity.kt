/*
 * Shows the list of operation records for the intent id passed in the bundle. The first load,
 * pull-to-refresh and the adapter's retry callback all call loadRemarks, which asks SearchInfoVM
 * for the records. The observer on vehicleRemarkList turns each load state into the refresh
 * spinner, new list data, an empty view or an error view.
 */
package com.brasaza.gaia.search_info.activity

import com.brasaza.gaia.R
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.search_info.model.SearchRemarkModel
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchRemarkListAdapter
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_vehicle_remark_list.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ToastHelper

class SearchVehicleRemarkListActivity : BaseActivity() {
    override val layoutId: Int get() {
        return R.layout.activity_search_vehicle_remark_list
    }

    private val adapter by lazy {
        SearchRemarkListAdapter()
    }
    private val viewModel: SearchInfoVM by viewModel()

    /**
     * Defaults to "" when the key is missing; loadRemarks then requests nothing and the list stays
     * blank.
     */
    private val intentId by lazy { bundle.getString(KEY_OF_INTENT_ID, "") }

    override fun initView() {
        super.initView()
        toolbarConfig.apply { title = "操作记录"; refresh() }
        recycler_view.adapter = adapter
        swipe_refresh_layout.setOnRefreshListener { loadRemarks() }
        adapter.setRetryCallback { loadRemarks() }
        // Load-more is off, so each request shows the whole list in one page.
        adapter.setEnableLoadMore(false)
    }

    override fun initData() {
        super.initData()
        loadRemarks()
    }

    private fun loadRemarks() {
        if (!intentId.isNullOrEmpty()) {
            viewModel.getVehicleRemarkList(intentId)
        }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.vehicleRemarkList) { loadState ->
            if (loadState is LoadState.Loading) {
                swipe_refresh_layout.isRefreshing = true
            }
            if (loadState is LoadState.Loaded) {
                swipe_refresh_layout.isRefreshing = false
                // Each load replaces the adapter's data, so a refresh never appends duplicates.
                adapter.setNewData(loadState.data<PageList<SearchRemarkModel>>()?.list)
                if (adapter.data.isNullOrEmpty())
                    adapter.showEmpty()
                // Marks the list as complete so the adapter does not ask for another page.
                adapter.loadMoreEnd()
            }
            if (loadState is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
                // The error view's retry calls loadRemarks through the callback set in initView.
                adapter.showError(loadState.code)
                ToastHelper.show(loadState.exception?.message)
            }
        }
    }

    companion object {
        const val KEY_OF_INTENT_ID = "KEY_OF_INTENT_ID"
    }
}
