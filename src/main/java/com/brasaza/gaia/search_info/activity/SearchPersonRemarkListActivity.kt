/*
 * Shows the operation-record list for the intent id passed in the bundle. The list loads on start
 * and on pull-to-refresh through SearchInfoVM.getPersonRemarkList. The observer on
 * personRemarkList drives the refresh spinner, the adapter's contents and its empty or error view.
 * Each Loaded result replaces the whole list and ends load-more at once.
 */
package com.brasaza.gaia.search_info.activity

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchRemarkListAdapter
import com.brasaza.gaia.search_info.model.SearchRemarkModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_person_remark_list.*
import unnamed.ToastHelper
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SearchPersonRemarkListActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_search_person_remark_list

    private val adapter: SearchRemarkListAdapter by lazy {
        SearchRemarkListAdapter()
    }

    private val viewModel by lazy {
        getViewModel(clazz = SearchInfoVM::class)
    }

    override fun initView() {
        super.initView()
        initToolbar()
        initRecyclerView()
    }

    private fun initToolbar() {
        toolbarConfig.apply {
            title = "操作记录"
            refresh()
        }
    }

    private fun initRecyclerView() {
        recycler_view.adapter = adapter
        swipe_refresh_layout.setOnRefreshListener {
            loadRemarks()
        }
        adapter.setOnLoadMoreListener {
            loadRemarks()
        }
        adapter.setEnableLoadMore(false)
    }

    override fun initData() {
        super.initData()
        loadRemarks()
    }

    private fun loadRemarks() {
        // The id defaults to an empty string when the key is missing; in that case no request is
        // made and the spinner is never started.
        if (!intentId.isNullOrEmpty()) {
            viewModel.getPersonRemarkList(intentId)
        }
    }

    private val intentId by lazy {
        bundle.getString(KEY_OF_INTENT_ID, "")
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.personRemarkList) {
            if (it is LoadState.Loading) {
                swipe_refresh_layout.isRefreshing = true
            }

            if (it is LoadState.Loaded) {
                // The result is cast to a page of remarks; its list replaces all rows, and if no
                // rows result, the empty view is shown instead.
                val total = it.data() as PageList<SearchRemarkModel>?
                swipe_refresh_layout.isRefreshing = false
                adapter.setNewData(total?.list)
                if (adapter.data.isNullOrEmpty()) {
                    adapter.showEmpty()
                }
                // The whole list comes in one response, so the load-more footer is marked as
                // finished after every successful load.
                adapter.loadMoreEnd()
            }

            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
                // On failure, the spinner stops, the adapter shows its error view for the state's
                // code, and the exception message is toasted.
                adapter.showError(it.code)
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    companion object {
        private const val KEY_OF_INTENT_ID = "KEY_OF_INTENT_ID"
    }

}
