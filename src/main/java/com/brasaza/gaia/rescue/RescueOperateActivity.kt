/*
 * Shows the operation records for one item whose id comes from the launching bundle, as a single
 * non-paged list with pull-to-refresh. initView wires the refresh gesture and the adapter's retry
 * callback to loadData, and initData makes the first request. initObserver turns each LoadState
 * from the view model into spinner, list, empty and error updates.
 */
package com.brasaza.gaia.rescue

import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.adapter.RescueOperateAdapter
import com.brasaza.gaia.rescue.viewmodel.RescueOperateVM
import kotlinx.android.synthetic.main.activity_rescue_operate.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ToastHelper

/**
 * @Description  救援操作记录
 */
class RescueOperateActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_rescue_operate
    private val adapter by lazy { RescueOperateAdapter() }

    private val viewModel: RescueOperateVM by viewModel()

    /**
     * Read once, on first use, and falls back to "0" when the bundle has no such key.
     */
    private val intentId: String by lazy {
        bundle.getString("KEY_OF_INTENT_ID","0")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the title is already set when the base onCreate runs.
        toolbarConfig.title = "操作记录"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()

        recycler_view.adapter = adapter
        swipe_refresh_layout.setOnRefreshListener { loadData() }
        adapter.setRetryCallback { loadData() }
        // Each refresh makes only one request, so load-more stays off.
        adapter.setEnableLoadMore(false)

    }

    override fun initData() {
        super.initData()
        loadData()
    }

    private fun loadData() {
        viewModel.getOperateList(intentId)
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.getOperateState()) { state ->
            when(state){
                is LoadState.Loading -> {
                    swipe_refresh_layout.isRefreshing = true
                }
                is LoadState.Loaded -> {
                    swipe_refresh_layout.isRefreshing = false
                    // Takes the list out of the PageList. The empty view appears only when the
                    // adapter data ends up null or empty, and loadMoreEnd marks the list as
                    // finished because no further page is requested.
                    adapter.setNewData(state.data<com.brasaza.gaia.core.model.PageList<com.brasaza.gaia.rescue.model.ResueOperate>>()?.list)
                    if (adapter.data.isNullOrEmpty()) adapter.showEmpty()
                    adapter.loadMoreEnd()
                }
                is LoadState.LoadError -> {
                    swipe_refresh_layout.isRefreshing = false
                    adapter.showError(state.code)
                    ToastHelper.show(state.exception?.message)
                }
                else -> {}
            }
        }
    }

    companion object
}
