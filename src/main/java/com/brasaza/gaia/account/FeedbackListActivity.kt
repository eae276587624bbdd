/*
 * Shows the user's feedback records in a pull-to-refresh list that loads further pages as the user
 * scrolls. Pull-to-refresh, the adapter's retry callback and initData all reload from the start
 * through loadData(false), and the load-more listener calls loadData(true). loadData stores the
 * mode in loadingMore before it asks the view model, and the listState observer reads that flag to
 * choose between replacing and appending rows and between showing the refresh spinner and the list
 * footer. The flag is shared state, so it has to be written before each request goes out.
 */
package com.brasaza.gaia.account

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.account.adapter.FeedbackAdapter
import com.brasaza.gaia.account.model.Feedback
import com.brasaza.gaia.account.viewmodel.FeedbackVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import unnamed.ToastHelper
import unnamed.ViewModelResolver

class FeedbackListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_feedback_list

    override fun onCreate(savedInstanceState: Bundle?) {

        // Assigned before super.onCreate, whereas ForgetPwdActivity sets its title after super and
        // then calls refresh().
        toolbarConfig.title = "反馈记录"
        super.onCreate(savedInstanceState)
    }

    private val viewModel: FeedbackVM by lazy {
        ViewModelResolver.getViewModel(this, FeedbackVM::class, null, null)
    }

    private val adapter by lazy {
        FeedbackAdapter()
    }

    override fun initView() {
        super.initView()

        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        rv.adapter = adapter
        val swRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        swRefresh.setOnRefreshListener { loadData(false) }
        adapter.setRetryCallback { loadData(false) }
        // Paging stays off until a loaded page reports hasNext.
        adapter.setEnableLoadMore(false)
        adapter.setOnLoadMoreListener({ loadData(true) }, rv)

    }

    override fun initData() {
        super.initData()
        loadData(false)
    }

    // true while the current request appends the next page instead of refreshing
    private var loadingMore: Boolean = false
    private fun loadData(loadMore: Boolean) {
        // The observer has no other way to tell which kind of request a result belongs to.
        loadingMore = loadMore
        viewModel.getFeedbackList(loadMore)
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.listState) { state ->
            val swRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            if (state is LoadState.Loading) {
                // Only a refresh shows the spinner; a load-more shows its progress in the adapter
                // footer.
                swRefresh.isRefreshing = !loadingMore
            }

            if (state is LoadState.Loaded) {
                swRefresh.isRefreshing = false
                val pageList = state.data<PageList<Feedback>>()
                if (loadingMore) {
                    // A missing list is appended as an empty one, so a null page adds no rows.
                    adapter.addData(pageList?.list ?: ArrayList())
                } else {
                    adapter.setNewData(pageList?.list)
                }

                // The empty view appears only after a refresh, so an empty later page keeps the
                // rows already shown.
                if (!loadingMore && adapter.data.isEmpty()) {
                    adapter.showEmpty()
                }

                // hasNext true completes the footer and keeps paging on; false, or a null page,
                // ends paging.
                pageList?.let {
                    if (it.hasNext) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd()
                        adapter.setEnableLoadMore(false)
                    }
                } ?: run {
                    adapter.loadMoreEnd()
                    adapter.setEnableLoadMore(false)
                }

            }
            if (state is LoadState.LoadError) {
                swRefresh.isRefreshing = false
                // A failed load-more keeps the current rows and marks only the footer as failed.
                if (!loadingMore) {
                    adapter.showError(state.code)
                }
                adapter.loadMoreFail()
                ToastHelper.show(state.exception?.message)
            }

        }
    }
}
