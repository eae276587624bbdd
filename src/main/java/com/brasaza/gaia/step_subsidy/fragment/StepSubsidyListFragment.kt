/*
 * Shows one tab of step subsidy records inside StepSubsidyListActivity, loading pages through
 * StepSubsidyVM and drawing them with StepSubsidyListAdapter. initArguments wires up the recycler,
 * item clicks that open the detail screen, the apply button, retry, load-more and the activity's
 * pull-to-refresh. initView observes the first-page state, the next-page state and the submission
 * event. initData and setKeyword start first-page loads. Every request carries status and the
 * current keyword, and every loaded page pushes per-status counts into the activity's four tab
 * titles.
 */
package com.brasaza.gaia.step_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyApplyActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyDetailActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyListActivity
import com.brasaza.gaia.step_subsidy.adapter.StepSubsidyListAdapter
import com.brasaza.gaia.step_subsidy.model.StepSubsidyListModel
import com.brasaza.gaia.step_subsidy.model.StepSubsidyModel
import com.brasaza.gaia.step_subsidy.model.StepSubsidyStatData
import com.brasaza.gaia.step_subsidy.viewmodel.StepSubsidyVM
import kotlinx.android.synthetic.main.fragment_step_subsidy_list.*
import unnamed.BaseFragment
import unnamed.FirstItemTopOffsetDecoration
import unnamed.DeadlineHolder
import unnamed.AnalyticsTracker
import unnamed.SearchEventSource
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver

/**
 * status is passed unchanged to every list request; lazy only stops initData from loading, and
 * refresh goes through initData too.
 */
class StepSubsidyListFragment(
    val status: String? = null,
    private val lazy: Boolean = false
) : BaseFragment() {
    private val adapter: StepSubsidyListAdapter by lazy {
        StepSubsidyListAdapter()
    }

    private val viewModel: StepSubsidyVM by lazy { ViewModelResolver.getViewModel(this, StepSubsidyVM::class, null, null) }

    /**
     * Looked up from the host activity on each access, so it is null when the fragment is detached
     * or hosted by another activity; every use is null-safe.
     */
    private val swipeLayout: SwipeRefreshLayout? get() = (activity as? StepSubsidyListActivity)?.getSwipeLayout()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_step_subsidy_list, container, false)
    override fun initArguments() {
        super.initArguments()
        recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        recycler_view.adapter = adapter
        // The detail screen gets the id nested in a bundle under "KEY_OF_PARA_BUNDLE", not as a
        // direct extra; a null item sends a null id.
        adapter.setOnItemClickListener { _, _, position ->
            val id = (adapter.getItem(position) as StepSubsidyModel?)?.id

            val bundle = Bundle()
            bundle.putString("INTENT_KEY_OF_STEP_ID", id)
            val intent = (Intent(activity, StepSubsidyDetailActivity::class.java))
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }

        adapter.setClickListener { stepSubsidyModel ->
            AnalyticsTracker.track("app_travel_subsidy", "app_travel_subsidy_list", "app_click_travel_subsidy_commit")
            // 去申请步数补贴
            val bundle = Bundle()
            // The whole model is handed over as a Parcelable, so the apply screen works from this
            // snapshot rather than from an id.
            bundle.putParcelable("KEY_STEP_MODEL", stepSubsidyModel)
            val intent = (Intent(activity, StepSubsidyApplyActivity::class.java))
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }

        adapter.setRetryCallback {
            // Retry restarts from the first page with the current keyword; its result arrives
            // through listState and replaces the list.
            viewModel.getStepList(status, keyword)
        }

        adapter.setOnLoadMoreListener({
            // Follow-up pages arrive through moreListState and are appended, not swapped in.
            viewModel.getMoreStepList(status, keyword)
        }, recycler_view)

        (activity as? StepSubsidyListActivity)?.addRefreshListener {
            initData()
        }
    }

    override fun initView() {
        super.initView()
        // Loading posts 0L and both outcomes post 1L, so the shared loading status returns to 1
        // whether the load succeeds or fails.
        observe(viewModel.listState) {
            if (it is LoadState.Loading) {
                swipeLayout?.isRefreshing = true
                SearchEventSource.loadingStatus().post(0L)
            }

            if (it is LoadState.Loaded) {
                swipeLayout?.isRefreshing = false
                SearchEventSource.loadingStatus().post(1L)
                val data = it.data() as StepSubsidyListModel?
                showStatData(data?.statData)
                val list = data?.pageList?.list
                adapter.setNewData(list)
                adapter.showEmpty()
                // A null hasNext or a missing pageList counts as the last page: load-more stays
                // enabled but hasMore is false.
                if (data?.pageList?.hasNext == true) {
                    adapter.setHasMore(true)
                } else {
                    adapter.setEnableLoadMore(true)
                    adapter.setHasMore(false)
                }
            }

            if (it is LoadState.LoadError) {
                SearchEventSource.loadingStatus().post(1L)
                swipeLayout?.isRefreshing = false
                adapter.showError(it.code)
                ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message, "获取列表数据失败"))
            }
        }

        observe(viewModel.moreListState) {
            if (it is LoadState.Loaded) {
                val data = it.data() as StepSubsidyListModel?
                showStatData(data?.statData)
                val list = data?.pageList?.list
                if (list != null && list.isNotEmpty()) {
                    adapter.addData(list)
                }
                // A null page leaves the load-more footer as it was, because neither
                // loadMoreComplete nor setHasMore is called.
                if (data != null) {
                    if (data.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setHasMore(true)
                    } else {
                        adapter.setEnableLoadMore(true)
                        adapter.setHasMore(false)
                    }
                }
            }

            if (it is LoadState.LoadError) {
                // After a failed next page, hasMore stays true so that scrolling to the end again
                // asks for the same page.
                adapter.loadMoreComplete()
                adapter.setHasMore(true)
            }
        }


        observe(DeadlineHolder.travelSubmitted) {
            // A submission made elsewhere reloads the first page, which refreshes both the list
            // and the tab counts.
            viewModel.getStepList(status, keyword)
        }
    }

    override fun initData() {
        super.initData()
        // A lazy tab loads nothing here, and refreshes pass through this check too, so its first
        // load comes from setKeyword or a submission event.
        if (!lazy) {
            viewModel.getStepList(status, keyword)
        }
    }

    /**
     * Starts as null and is kept after setKeyword, so later retries, refreshes and next pages
     * reuse the last search term.
     */
    private var keyword: String? = null
    fun setKeyword(key: String?) {
        this.keyword = key
        // The keyword is stored before the request, so a load-more fired before this load returns
        // already uses the new term.
        viewModel.getStepList(status, key)
    }

    /**
     * Tab indexes 0 to 3 take toApply, toAudit, toSettle and settled. A missing field shows 0, and
     * a null stat sets all four titles to 0.
     */
    private fun showStatData(stat: StepSubsidyStatData?) {
        (activity as? StepSubsidyListActivity)?.updateTabTitle(stat?.toApply ?: 0, 0)
        (activity as? StepSubsidyListActivity)?.updateTabTitle(stat?.toAudit ?: 0, 1)
        (activity as? StepSubsidyListActivity)?.updateTabTitle(stat?.toSettle ?: 0, 2)
        (activity as? StepSubsidyListActivity)?.updateTabTitle(stat?.settled ?: 0, 3)
    }
}
