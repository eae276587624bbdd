/*
 * Lists repair subsidy records for one status, loading pages through RepairSubsidyVM and showing
 * them in RepairSubsidyListAdapter. initArguments wires the RecyclerView, the clicks that open the
 * detail or apply screens, retry, load-more and the host activity's pull-to-refresh. initView
 * observes separate first-page and next-page load states: a first page replaces the adapter data,
 * and a later page appends to it. Each load result also pushes the four status counts to the host
 * activity's tab titles, and each request passes the stored status and keyword.
 */
package com.brasaza.gaia.repair_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyApplyActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyDetailActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyListActivity
import com.brasaza.gaia.repair_subsidy.adapter.RepairSubsidyListAdapter
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyListModel
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyModel
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyStatData
import com.brasaza.gaia.repair_subsidy.viewmodel.RepairSubsidyVM
import kotlinx.android.synthetic.main.fragment_repair_list.*
import unnamed.BaseFragment
import unnamed.AnalyticsTracker
import unnamed.FirstItemTopOffsetDecoration
import unnamed.LongSignalHolder
import unnamed.SearchEventSource
import unnamed.ToastHelper
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.StringUtils.valueOrFallback

/**
 * Shows subsidy records filtered by status. When isLazy is true, initData never loads, so the list
 * fills only via setKeyword, retry or the long signal.
 */
class RepairSubsidyListFragment(val status: String? = null, private val isLazy: Boolean = false) : BaseFragment() {

    /**
     * Null until setKeyword runs; refresh, retry, paging and the submit signal reuse it so they
     * keep the same filter.
     */
    private var keyword: String? = null

    private val adapter by lazy {
        RepairSubsidyListAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val viewModel by lazy {
        getViewModel<RepairSubsidyVM>()
    }

    /**
     * Looked up from the host activity on every access; when the host is another activity it is
     * null and the refreshing toggles below do nothing.
     */
    private val swipeLayout: SwipeRefreshLayout?
        get() = (activity as? RepairSubsidyListActivity)?.getSwipeLayout()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_repair_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // A null item gives a null id, which is still put into the bundle and sent to the
            // detail screen.
            val repairRecordId = (item as RepairSubsidyModel?)?.id
            val bundle = Bundle()
            // The id travels inside a nested bundle stored under KEY_OF_PARA_BUNDLE, the same
            // wrapping used for the apply screen below.
            bundle.putString("INTENT_KEY_OF_REPAIR_ID", repairRecordId)
            val intent = Intent(activity, RepairSubsidyDetailActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }
        //点击去申请
        adapter.setItemClickListener {
            AnalyticsTracker.track(
                "app_no_worry_repair",
                "app_no_worry_repair_list",
                "app_click_no_worry_repair_commit"
            )
            val bundle = Bundle()
            // The whole clicked model is handed over as a Parcelable rather than just its id.
            bundle.putParcelable("KEY_REPAIR_MODEL", it)
            val intent = Intent(activity, RepairSubsidyApplyActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }
        adapter.setRetryCallback {
            // Retry requests the first page again, not the page that failed.
            viewModel.getRepairList(status, keyword)
        }
        adapter.setOnLoadMoreListener({
            viewModel.getMoreRepairList(status, keyword)
        }, recycler_view)
        (activity as? RepairSubsidyListActivity)?.addRefreshListener {
            // Refresh goes through initData, so a lazy fragment ignores pull-to-refresh.
            initData()
        }
    }

    override fun initView() {
        super.initView()

        observe(viewModel.listState) {
            if (it is LoadState.Loading) {
                swipeLayout?.isRefreshing = true
                // Loading publishes 0L to the shared loading status, and both Loaded and LoadError
                // publish 1L.
                SearchEventSource.loadingStatus().value = 0L
            }

            if (it is LoadState.Loaded) {
                swipeLayout?.isRefreshing = false
                SearchEventSource.loadingStatus().value = 1L

                val data = it.data() as RepairSubsidyListModel?
                showStatCounts(data?.statData)
                val pageList = data?.pageList?.list

                // The first page replaces any earlier rows; a null list is passed through as it
                // stands, and showEmpty follows every first-page load.
                adapter.setNewData(pageList)
                adapter.showEmpty()
                // hasNext true keeps load-more on; hasNext false or null, or null data, ends
                // load-more and disables it.
                if (data != null && data.pageList?.hasNext == true) {
                    adapter.setEnableLoadMore(true)
                } else {
                    //禁掉上拉加载
                    adapter.loadMoreEnd(true)
                    adapter.setEnableLoadMore(false)
                }
            }
            if (it is LoadState.LoadError) {
                SearchEventSource.loadingStatus().value = 1L
                swipeLayout?.isRefreshing = false
                val loadError = it as LoadState.LoadError
                adapter.showError(loadError.code)
                // Shows the exception message, or the fixed fallback text when the message is
                // missing.
                ToastHelper.show(valueOrFallback(loadError.exception?.message, "获取列表数据失败"))
            }
        }

        observe(viewModel.moreListState) { state ->
            if (state is LoadState.Loaded) {
                val data = state.data() as RepairSubsidyListModel?
                showStatCounts(data?.statData)
                val pageList = data?.pageList?.list
                // Null or empty pages append nothing, but the hasNext check below still runs.
                pageList?.takeIf { it.isNotEmpty() }?.let {
                    adapter.addData(it)
                }
                // With null data the load-more state is left unchanged.
                if (data != null) {
                    if (data.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        //禁掉上拉加载
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }
            }
            if (state is LoadState.LoadError) {
                // On a next-page error the spinner is cleared and load-more re-enabled so
                // scrolling to the end can try again.
                adapter.loadMoreComplete()
                adapter.setEnableLoadMore(true)
            }
        }
        // Reloads the first page after a submission signal, even when isLazy is true.
        observe(LongSignalHolder.repairSubmitted) { viewModel.getRepairList(status, keyword) }
    }

    override fun initData() {
        super.initData()
        if (!isLazy) {
            viewModel.getRepairList(status, keyword)
        }
    }

    /**
     * Counts go to tabs 0 to 3 in the fixed order toApply, toAudit, toSettle, settled; a missing
     * value or missing stat data shows 0.
     */
    private fun showStatCounts(data: RepairSubsidyStatData?) {
        (activity as? RepairSubsidyListActivity)?.setTabTitle(data?.toApply ?: 0, 0)
        (activity as? RepairSubsidyListActivity)?.setTabTitle(data?.toAudit ?: 0, 1)
        (activity as? RepairSubsidyListActivity)?.setTabTitle(data?.toSettle ?: 0, 2)
        (activity as? RepairSubsidyListActivity)?.setTabTitle(data?.settled ?: 0, 3)
    }

    fun setKeyword(keyword: String?) {
        // Stored before loading, so later refresh and paging use the new keyword; this loads even
        // when isLazy is true.
        this.keyword = keyword
        viewModel.getRepairList(status, keyword)
    }
}
