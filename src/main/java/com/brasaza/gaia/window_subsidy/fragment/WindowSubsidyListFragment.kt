/*
 * Shows a paged list of window subsidy records for one status, loading through WindowSubsidyVM and
 * feeding WindowSubsidyListAdapter. initArguments wires the RecyclerView, item taps to the detail
 * and apply screens, retry, load-more and the host's refresh listener. initView observes the
 * first-page and next-page states plus a submission timestamp. Every request sends the current
 * status and keyword, so a keyword from setKeyword carries into retry, load-more and reloads. The
 * refresh spinner and tab counts are only updated when the host is WindowSubsidyListActivity; with
 * any other host those steps are skipped.
 */
package com.brasaza.gaia.window_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyApplyActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyDetailActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyListActivity
import com.brasaza.gaia.window_subsidy.adapter.WindowSubsidyListAdapter
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyListModel
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyStatData
import com.brasaza.gaia.window_subsidy.viewmodel.WindowSubsidyVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.FirstItemTopOffsetDecoration
import unnamed.SearchEventSource
import unnamed.TimestampHolder2
import unnamed.ToastHelper
import unnamed.StringUtils.valueOrFallback

/**
 * Each instance loads the list filtered by status; isLazy only skips the request in initData, so a
 * lazy instance gets its data from setKeyword, retry or a timestamp change.
 */
class WindowSubsidyListFragment(
    val status: String? = null,
    private val isLazy: Boolean = false
) : BaseFragment() {

    /**
     * Created on first use in initArguments, then shared by every callback and observer below.
     */
    private val adapter by lazy { WindowSubsidyListAdapter() }
    private val viewModel: WindowSubsidyVM by viewModel()

    /**
     * Null until setKeyword runs; every later request reads it, so the filter persists across
     * reloads.
     */
    private var keyword: String? = null

    /**
     * Stores the keyword before requesting, so load-more and retry keep the same filter. It loads
     * even when isLazy is true.
     */
    fun setKeyword(value: String?) {
        keyword = value
        viewModel.getWindowList(status, value)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_window_subsidy_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        // requireView throws if the view is not created yet, so this must run after onCreateView
        // has returned the layout.
        requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            val model = adapter.getItem(position)
            // A null item gives a null id, which is still put in the bundle and sent to the detail
            // screen.
            val id = model?.id
            val bundle = Bundle().apply {
                putString("INTENT_KEY_OF_WINDOW_ID", id)
            }
            val intent = Intent(activity, WindowSubsidyDetailActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
            }
            activity?.startActivity(intent)
        }

        adapter.setCallback { model ->
            // 埋点：无忧窗户-点击提交申请
            AnalyticsTracker.track(
                "app_no_worry_window",
                "app_no_worry_window_list",
                "app_click_no_worry_window_commit"
            )

            val bundle = Bundle().apply {
                putParcelable("KEY_WINDOW_MODEL", model)
            }
            val intent = Intent(activity, WindowSubsidyApplyActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
            }
            activity?.startActivity(intent)
        }

        // Retry reloads with the current filter, also when isLazy is true. Pull-to-refresh goes
        // through initData, so it does nothing when isLazy is true.
        adapter.setRetryCallback {
            viewModel.getWindowList(status, keyword)
        }

        // Next pages reuse the status and keyword of the current list, so appended items match the
        // first page.
        adapter.setOnLoadMoreListener({
            viewModel.getMoreWindowList(status, keyword)
        }, requireView().findViewById(R.id.recycler_view))

        (activity as? WindowSubsidyListActivity)?.addRefreshListener {
            initData()
        }
    }

    override fun initView() {
        super.initView()
        // Loading turns on the host's spinner and posts 0L. Both Loaded and LoadError turn it off
        // and post 1L, so 0 marks a running request and 1 a finished one.
        observe(viewModel.windowListState) { state ->
            if (state is LoadState.Loading) {
                (activity as? WindowSubsidyListActivity)?.getSwipeLayout()?.isRefreshing = true
                SearchEventSource.loadingStatus().post(0L)
            }
            if (state is LoadState.Loaded) {
                (activity as? WindowSubsidyListActivity)?.getSwipeLayout()?.isRefreshing = false
                SearchEventSource.loadingStatus().post(1L)
                val resp = state.data<WindowSubsidyListModel>()

                // 更新 tab 标题上的数量
                updateStatCounts(resp?.statData)

                adapter.setNewData(resp?.pageList?.list)
                adapter.showEmpty()
                // A null or false hasNext ends paging. For example, a single page with hasNext
                // false calls loadMoreEnd(true) and then disables further load-more.
                if (resp?.pageList?.hasNext == true) {
                    adapter.setEnableLoadMore(true)
                } else {
                    adapter.loadMoreEnd(true)
                    adapter.setEnableLoadMore(false)
                }
            }

            if (state is LoadState.LoadError) {
                SearchEventSource.loadingStatus().post(1L)
                (activity as? WindowSubsidyListActivity)?.getSwipeLayout()?.isRefreshing = false
                // The toast falls back to the fixed text when the exception or its message is
                // null.
                adapter.showError(state.code)

                ToastHelper.show(
                    state.exception?.message.valueOrFallback("获取列表数据失败")
                )
            }
        }

        // Next-page results append only non-empty lists. A null response leaves the load-more
        // footer untouched. On error, load-more is completed and re-enabled, so the same page can
        // be requested again.
        observe(viewModel.moreWindowListState) { state ->
            if (state is LoadState.Loaded) {
                val resp = state.data<WindowSubsidyListModel>()

                // 更新 tab 标题上的数量
                updateStatCounts(resp?.statData)

                val newList = resp?.pageList?.list
                if (!newList.isNullOrEmpty()) {
                    adapter.addData(newList)
                }
                if (resp != null) {
                    if (resp.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }
            }
            if (state is LoadState.LoadError) {
                adapter.loadMoreComplete()
                adapter.setEnableLoadMore(true)
            }
        }

        // Each emission reloads the first page with the current status and keyword, including for
        // lazy instances.
        observe(TimestampHolder2.windowSubmitted) {
            viewModel.getWindowList(status, keyword)
        }
    }

    override fun initData() {
        super.initData()
        if (!isLazy) {
            viewModel.getWindowList(status, keyword)
        }
    }

    /**
     * Pushes toApply, toAudit, toSettle and settled to the host with 0, 1, 2 and 3 as the second
     * argument. A missing statData or field shows as 0, so an empty response resets all four
     * counts.
     */
    private fun updateStatCounts(statData: WindowSubsidyStatData?) {
        (activity as? WindowSubsidyListActivity)?.updateTabTitle(
            statData?.toApply ?: 0,
            0
        )
        (activity as? WindowSubsidyListActivity)?.updateTabTitle(
            statData?.toAudit ?: 0,
            1
        )
        (activity as? WindowSubsidyListActivity)?.updateTabTitle(
            statData?.toSettle ?: 0,
            2
        )
        (activity as? WindowSubsidyListActivity)?.updateTabTitle(
            statData?.settled ?: 0,
            3
        )
    }
}
