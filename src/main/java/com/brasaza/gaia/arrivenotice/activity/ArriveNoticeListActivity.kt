/*
 * Shows a paged, pull-to-refresh list of arrival reminders and opens a detail screen for a tapped
 * row. loadList records in loadingMore whether the request is for a next page, then asks the view
 * model for data. The loadState observer reads that same flag to choose between appending and
 * replacing rows, and between the swipe spinner with full-screen empty or error views and the
 * adapter's load-more footer. First-page loads come from initData, swipe, retry and the search
 * refresh event. Next-page loads come only from the adapter's scroll trigger.
 */
package com.brasaza.gaia.arrivenotice.activity

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import com.brasaza.gaia.R
import com.brasaza.gaia.arrivenotice.adapter.ArriveNoticeAdapter
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeList
import com.brasaza.gaia.arrivenotice.viewmodel.ArriveNoticeListVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import kotlinx.android.synthetic.main.activity_arrive_notice_list.*
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.FirstItemTopOffsetDecoration
import unnamed.SearchEventSource
import unnamed.ToastHelper
import unnamed.getViewModel

/**
 * 到店提醒
 *
 */
class ArriveNoticeListActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_arrive_notice_list
    private val adapter: ArriveNoticeAdapter by lazy { ArriveNoticeAdapter() }
    private val viewModel: ArriveNoticeListVM by lazy {
        getViewModel(ArriveNoticeListVM::class, null, null)
    }
    /**
     * A single flag covers every request, so each incoming state is read by the kind of request
     * issued last.
     */
    private var loadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "到店提醒"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        recycler_view.adapter = adapter
        recycler_view.addItemDecoration(
            FirstItemTopOffsetDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    resources.displayMetrics
                ).toInt()
            )
        )
        swipe_refresh_layout.setOnRefreshListener {
            loadList(false)
        }
        // Load-more starts off and is turned on only after a loaded page reports hasNext, so the
        // scroll trigger cannot fire before the first page arrives.
        adapter.setEnableLoadMore(false)
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            loadList(true)
        }, recycler_view)
        adapter.setRetryCallback {
            loadList(false)
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            val bundle = Bundle().apply {
                // A null id is passed on as 0.
                putInt(
                    "KEY_OF_INTENT_ID",
                    this@ArriveNoticeListActivity.adapter.data[position].id ?: 0
                )
                putString(
                    "KEY_OF_INTENT_VIN",
                    this@ArriveNoticeListActivity.adapter.data[position].vin
                )
            }
            val intent = Intent(this, ArriveNoticeDetailActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            startActivity(intent)
        }
    }

    override fun initData() {
        super.initData()
        loadList(false)
    }

    private fun loadList(loadMore: Boolean) {
        loadingMore = loadMore
        viewModel.getList(loadMore)
    }

    override fun initObserver() {
        super.initObserver()
        observeEvent(SearchEventSource.refreshEvent()) {
            loadList(false)
        }

        observe(viewModel.loadState) {
            if (it is LoadState.Loading) {
                // The swipe spinner is shown only for first-page loads; a next-page fetch relies
                // on the adapter footer.
                if (!loadingMore)
                    swipe_refresh_layout.isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                swipe_refresh_layout.isRefreshing = false
                val page = it.data<PageList<ArriveNoticeList>>()
                // For example, a total of 12 gives "到店提醒(12)", and a null page gives a count of 0.
                toolbarConfig.title = "到店提醒(${page?.total ?: 0})"
                toolbarConfig.refresh()

                if (loadingMore) {
                    adapter.addData(page?.list ?: arrayListOf())
                } else {
                    adapter.setNewData(page?.list)
                }

                // The empty view is shown only after a first-page load with no rows; an empty next
                // page leaves the existing rows in place.
                if (!loadingMore && adapter.data.isEmpty()) {
                    adapter.showEmpty()
                }
                // If hasNext is true, the footer is reset and the trigger stays enabled. If it is
                // false or the page is null, the footer shows the end and the trigger is disabled.
                if (page != null && page.hasNext) {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                } else {
                    adapter.loadMoreEnd()
                    adapter.setEnableLoadMore(false)
                }
            }
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
                // A failed first-page load replaces the list with the error view, whose retry
                // reloads page one. A failed next page keeps the rows. In both cases load-more
                // stays off until a later successful load.
                if (!loadingMore)
                    adapter.showError(it.code)
                ToastHelper.show(it.exception?.message)
                adapter.loadMoreFail()
                adapter.setEnableLoadMore(false)
            }
        }
    }
}
