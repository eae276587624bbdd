/*
 * Lists SMS clues that are waiting for confirmation, as a paged list with pull-to-refresh.
 * initData and every refresh, retry or clue event call getRescueConfirmSMSList. That result
 * arrives through confirmSmsListState and replaces the adapter's data. Scrolling to the end calls
 * getMoreRescueConfirmSMSList, and its result arrives through moreConfirmSmsListState and is
 * appended. hasNext on each page decides whether loading more stays enabled. Tapping a clue opens
 * RescueInputActivity with that clue and records an analytics event.
 */
package com.brasaza.gaia.rescue_input.activity

import android.util.TypedValue
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue_input.model.RescueConfirmSMSModel
import com.brasaza.gaia.rescue_input.adapter.RescueConfirmSMSListAdapter
import com.brasaza.gaia.rescue_input.viewmodel.RescueInputVM
import kotlinx.android.synthetic.main.activity_rescue_confirm_sms.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.FirstItemTopOffsetDecoration
import unnamed.LongLiveDataHolder2
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.StringUtils.valueOrFallback
import unnamed.ToastHelper.show as showToast

class RescueConfirmSMSActivity : BaseActivity() {

    /**
     * Obtained through Koin's viewModel delegate.
     */
    private val viewModel: RescueInputVM by viewModel()

    /**
     * Built on first access, which is in initView when it is attached to the RecyclerView.
     */
    private val adapter by lazy {
        RescueConfirmSMSListAdapter()
    }

    override val layoutId: Int get() {
        return R.layout.activity_rescue_confirm_sms
    }

    override fun initView() {
        super.initView()
        toolbarConfig.title = "保险公司线索待确认"
        toolbarConfig.refresh()

        // A pull reloads from the first page, the same as initData.
        swipe_refresh_layout.setOnRefreshListener {
            initData()
        }

        // Converts 10dp to pixels for the decoration; for example, at density 3 it gives 30px.
        val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                resources.displayMetrics
        ).toInt()
        recycler_view.addItemDecoration(
                FirstItemTopOffsetDecoration(margin)
        )

        recycler_view.adapter = adapter

        // The adapter's retry action reloads the first page.
        adapter.setRetryCallback {
            initData()
        }

        // Requests for the next page go to the view model, and the result is handled by the
        // moreConfirmSmsListState observer below.
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                viewModel.getMoreRescueConfirmSMSList()
            }
        }, recycler_view)

        // model is nullable, so the message passed on may be null. The third argument is always
        // null here, and the source is marked as this confirmation list.
        adapter.clickListener = { model ->
            RescueInputActivity.launch(
                    this,
                    model?.msg,
                    null,
                    fromType = RescueInputActivity.FromType.RescueSMSConfirmList,
                    smsModel = model,
            )

            AnalyticsTracker.track(
                    "collision",
                    page = "external_accident_clue",
                    event = "click_confirm"
            )
        }

    }

    override fun initData() {
        super.initData()

        viewModel.getRescueConfirmSMSList()
    }

    override fun initObserver() {
        super.initObserver()

        // Handles first-page results. Loading shows the refresh spinner, and Loaded or LoadError
        // both hide it again.
        observe(viewModel.confirmSmsListState) {
            when (it) {
                is LoadState.Loading -> {
                    swipe_refresh_layout.isRefreshing = true
                }
                else -> {}
            }
            if (it is LoadState.Loaded) {
                swipe_refresh_layout.isRefreshing = false

                // The cast is unchecked; a null payload gives setNewData(null) and disables
                // loading more.
                val data = it.data() as PageList<RescueConfirmSMSModel>?

                adapter.setNewData(data?.list)
                // Called after every first-page load, whether or not the list has items.
                adapter.showEmpty()

                // Loading more is enabled only when a page came back and it reports hasNext.
                if (null != data && data.hasNext) {
                    adapter.setEnableLoadMore(true)
                } else {
                    // disable load more 需要手动调用
                    adapter.loadMoreEnd(true)
                    adapter.setEnableLoadMore(false)
                }

            }

            // Shows the adapter's error state with the error code, and a toast with the exception
            // message or the fallback text.
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
                adapter.showError(it.code)
                showToast(it.exception?.message.valueOrFallback("获取列表数据失败"))
            }

        }

        // Handles results for later pages. A null or empty list appends nothing. A null page makes
        // neither the complete nor the end call on load-more.
        observe(viewModel.moreConfirmSmsListState) {
            if (it is LoadState.Loaded) {
                val data = it.data() as PageList<RescueConfirmSMSModel>?
                val list = data?.list
                if (!list.isNullOrEmpty()) {
                    adapter.addData(list)
                }

                if (data != null) {
                    if (data.hasNext) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        // disable load more 需要手动调用
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }

            }
            // A failed page ends the loading state and keeps loading more enabled, so the next
            // scroll to the end asks for that page again.
            if (it is LoadState.LoadError) {
                adapter.loadMoreComplete()
                adapter.setEnableLoadMore(true)

            }

        }

        // A submitted or deleted clue reloads the list from the first page.
        LongLiveDataHolder2.clueSubmitted.observeEvent {
            initData()
        }

        LongLiveDataHolder2.clueDeleted.observeEvent {
            initData()
        }
    }

}
