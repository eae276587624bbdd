/*
 * Shows one status tab of the scratch subsidy list and keeps its paging, refresh spinner and tab
 * counts in step with a shared view model. initArguments wires the click, retry and load-more
 * callbacks, and initView subscribes to two load-state streams: one for the first page and one for
 * later pages. The first-page stream replaces the adapter data, while the later-page stream
 * appends to it. Both streams feed the stat counts into the host activity's tab titles. The
 * spinner and tab titles are reached only when the host is a ScratchSubsidyListActivity.
 */
package com.brasaza.gaia.scratch_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyApplyActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyDetailActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyListActivity
import com.brasaza.gaia.scratch_subsidy.adapter.ScratchSubsidyListAdapter
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyListModel
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyStatData
import com.brasaza.gaia.scratch_subsidy.viewmodel.ScratchSubsidyVM
import kotlinx.android.synthetic.main.fragment_scratch_subsidy_list.*
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.SearchEventSource
import unnamed.LiveDataBus
import unnamed.FirstItemTopOffsetDecoration
import unnamed.StringUtils
import unnamed.ToastHelper
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 不慌补贴 - 列表
 */
class ScratchSubsidyListFragment(val status: String? = null, private val isLazy: Boolean = false) : BaseFragment() {

    private val adapter by lazy { ScratchSubsidyListAdapter() }
    private val viewModel by lazy { getViewModel(clazz = ScratchSubsidyVM::class) }
    /**
     * Search keyword sent with every request; it stays null until setKeyword is called, so the
     * list is unfiltered at first.
     */
    private var keyword: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_scratch_subsidy_list, container, false)
    }

    /**
     * Runs after the layout is inflated, because it touches recycler_view directly.
     */
    override fun initArguments() {
        super.initArguments()
        recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        recycler_view.adapter = adapter
        // Opens the detail screen with the row's id; the id goes into the bundle even if it is
        // null.
        adapter.setOnItemClickListener { _, _, position ->
            val id = adapter.getItem(position)?.id
            val bundle = Bundle().apply {
                putString("INTENT_KEY_OF_SCRATCH_ID", id)
            }
            activity?.startActivity(Intent(activity, ScratchSubsidyDetailActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
            })
        }

        // Commit action: passes the whole row model as a Parcelable, so the apply screen needs no
        // second lookup.
        adapter.setOnItemClick {
            AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_commit")
            val bundle = Bundle().apply {
                putParcelable("KEY_SCRATCH_MODEL", it)
            }
            activity?.startActivity(Intent(activity, ScratchSubsidyApplyActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
            })
        }

        // Retry always reloads the first page, not the page that failed.
        adapter.setRetryCallback {
            viewModel.getScratchList(status, keyword)
        }

        adapter.setOnLoadMoreListener({
            viewModel.getMoreScratchList(status, keyword)
        }, recycler_view)

        (activity as? ScratchSubsidyListActivity)?.addRefreshListener {
            initData()
        }
    }

    override fun initView() {
        super.initView()

        // First-page stream. Loading shows the spinner, Loaded replaces the list, and LoadError
        // shows the error view and a toast.
        observe(viewModel.scratchListState) { state ->
            if (state is LoadState.Loading) {
                findSwipeLayout()?.isRefreshing = true
                // 0L is posted on loading and 1L on finish or error, so listeners can tell the two
                // phases apart.
                SearchEventSource.loadingStatus().post(0L)
            }
            if (state is LoadState.Loaded) {
                val result = state.data<ScratchSubsidyListModel>()
                findSwipeLayout()?.isRefreshing = false
                SearchEventSource.loadingStatus().post(1L)
                showStats(result?.statData)
                adapter.setNewData(result?.pageList?.list)
                adapter.showEmpty()
                // With more pages the adapter keeps paging. Otherwise load more stays enabled but
                // hasMore is false, which lets the adapter show its end state.
                if (result?.pageList?.hasNext == true) {
                    adapter.setHasMore(true)
                } else {
                    adapter.setEnableLoadMore(true)
                    adapter.setHasMore(false)
                }
            }
            if (state is LoadState.LoadError) {
                SearchEventSource.loadingStatus().post(1L)
                findSwipeLayout()?.isRefreshing = false
                adapter.showError(state.code)
                ToastHelper.show(StringUtils.valueOrFallback(
                    state.exception?.message,
                    "获取列表数据失败"
                ))
            }
        }

        // Later-page stream. Pages are appended, and the stat counts are refreshed on every page.
        observe(viewModel.moreScratchListState) { state ->
            if (state is LoadState.Loaded) {
                val result = state.data<ScratchSubsidyListModel>()
                showStats(result?.statData)
                val list = result?.pageList?.list
                // Empty or null pages are not appended, so addData never receives an empty list.
                if (list?.isNotEmpty() == true) {
                    adapter.addData(list)
                }
                // A null result leaves the load-more state untouched, so the footer stays as it
                // was.
                if (result != null) {
                    if (result.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setHasMore(true)
                    } else {
                        adapter.setEnableLoadMore(true)
                        adapter.setHasMore(false)
                    }
                }
            }
            // After an error, hasMore is set back to true so the next scroll tries that page
            // again.
            if (state is LoadState.LoadError) {
                adapter.loadMoreComplete()
                adapter.setHasMore(true)
            }
        }

        // Every bus emission reloads the first page, whatever the payload, and it does so even in
        // lazy mode.
        observe(LiveDataBus.liveData) {
            viewModel.getScratchList(status, keyword)
        }
    }

    override fun initData() {
        super.initData()
        // When isLazy is true nothing loads here. The activity refresh listener goes through
        // initData, so it loads nothing either; setKeyword, retry and the refresh event call the
        // view model directly instead.
        if (isLazy.not()) {
            viewModel.getScratchList(status, keyword)
        }
    }

    /**
     * Maps the four counts to tabs 0–3 in order. With null data, all four tabs show 0.
     */
    private fun showStats(data: ScratchSubsidyStatData?) {
        (activity as? ScratchSubsidyListActivity)?.updateTabTitle(data?.toApply ?: 0, 0)
        (activity as? ScratchSubsidyListActivity)?.updateTabTitle(data?.toAudit ?: 0, 1)
        (activity as? ScratchSubsidyListActivity)?.updateTabTitle(data?.toSettle ?: 0, 2)
        (activity as? ScratchSubsidyListActivity)?.updateTabTitle(data?.settled ?: 0, 3)
    }

    /**
     * Stores the keyword before reloading, so later retry and load-more calls use the same filter.
     */
    fun setKeyword(keyword: String?) {
        this.keyword = keyword
        viewModel.getScratchList(status, keyword)
    }

    /**
     * Returns null when the host is another activity, and the ?. calls then skip the spinner.
     */
    private fun findSwipeLayout() = (activity as? ScratchSubsidyListActivity)?.getSwipeLayout()
}
