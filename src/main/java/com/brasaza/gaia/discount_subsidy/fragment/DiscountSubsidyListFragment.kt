/*
 * Shows a paged list of discount subsidy records for one status, with data from DiscountSubsidyVM.
 * initArguments wires up the recycler, the two click paths, retry, load-more and the host
 * activity's refresh. initView observes listState for full loads and moreListState for appended
 * pages, and each result also updates the four tab counts on the host activity. filterKey is
 * shared state: it is set by setFilterKey and sent with status on every list request, including
 * reloads triggered by LongStore.discountSubmitted events.
 */
package com.brasaza.gaia.discount_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyApplyActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyDetailActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyListActivity
import com.brasaza.gaia.discount_subsidy.adapter.DiscountSubsidyListAdapter
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyListModel
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyStatData
import com.brasaza.gaia.discount_subsidy.viewmodel.DiscountSubsidyVM
import kotlinx.android.synthetic.main.fragment_discount_subsidy_list.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.FirstItemTopOffsetDecoration
import unnamed.LongStore
import unnamed.SearchEventSource
import unnamed.AnalyticsTracker

/**
 * status is sent unchanged with every list request; lazyLoad only stops initData from issuing one.
 */
class DiscountSubsidyListFragment(
    val status: String? = null,
    private val lazyLoad: Boolean = false
) : BaseFragment() {
    private val adapter: DiscountSubsidyListAdapter by lazy { DiscountSubsidyListAdapter() }
    private val viewModel: DiscountSubsidyVM by viewModel()
    /**
     * The getter runs on each access, so it returns null whenever the host is not a
     * DiscountSubsidyListActivity, and the refresh-indicator updates are then skipped.
     */
    private val swipeLayout
        get() = (activity as? DiscountSubsidyListActivity)?.getSwipeLayout()

    /**
     * Stays null until setFilterKey is called; retry, load-more and the submission reload all
     * reuse it so they keep the last search.
     */
    private var filterKey: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_discount_subsidy_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        recycler_view.adapter = adapter
        // Opens the detail screen with the item id under INTENT_KEY_OF_DISCOUNT_ID, wrapped in a
        // bundle under KEY_OF_PARA_BUNDLE; the id is null when getItem returns null.
        adapter.setOnItemClickListener { _, _, position ->
            val targetId = adapter.getItem(position)?.id
            val bundle = Bundle().apply {
                putString(
                    "INTENT_KEY_OF_DISCOUNT_ID",
                    targetId
                )
            }
            activity?.startActivity(
                Intent(
                    activity,
                    DiscountSubsidyDetailActivity::class.java
                ).putExtra(
                    "KEY_OF_PARA_BUNDLE",
                    bundle
                )
            )
        }
        // The adapter's own callback hands over the whole row model as a Parcelable, so the apply
        // screen receives the record rather than only an id.
        adapter.onItemClick = { data ->
            AnalyticsTracker.track("app_zjwy","app_zjwy_list","app_click_zjwy_commit")

            val bundle = Bundle().apply {
                putParcelable("KEY_DISCOUNT_MODEL", data)
            }
            activity?.startActivity(
                Intent(activity, DiscountSubsidyApplyActivity::class.java)
                    .putExtra("KEY_OF_PARA_BUNDLE", bundle)
            )
        }
        adapter.setRetryCallback {
            viewModel.getDiscountList(status, filterKey)
        }
        // Each next page is requested with the same status and filterKey as the first page, so the
        // pages stay consistent.
        adapter.setOnLoadMoreListener({
                               viewModel.getMoreDiscountList(status, filterKey)
                           }, recycler_view)
        (activity as? DiscountSubsidyListActivity)?.addRefreshListener {
            initData()
        }
    }

    override fun initView() {
        super.initView()
        viewModel.run {
            observe(listState()) {
                if (it is LoadState.Loading) {
                    swipeLayout?.isRefreshing = true
                    // Posts 0L while loading and 1L once a load finishes or fails.
                    SearchEventSource.loadingStatus().post(0L)
                }
                if (it is LoadState.Loaded) {
                    swipeLayout?.isRefreshing = false
                    SearchEventSource.loadingStatus().post(1L)
                    val data = it.data<DiscountSubsidyListModel>()
                    updateStatData(data?.statData)
                    // A full load replaces the rows, and hasNext then decides paging: true keeps
                    // load-more enabled, while false or null ends it.
                    adapter.setNewData(data?.pageList?.list)
                    adapter.showEmpty()

                    if (data?.pageList?.hasNext == true) {
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }
                if (it is LoadState.LoadError) {
                    SearchEventSource.loadingStatus().post(1L)
                    swipeLayout?.isRefreshing = false
                    // The adapter gets the error code, and the toast uses the exception message,
                    // falling back to the fixed text.
                    adapter.showError(it.code)
                    ToastHelper.show(
                        StringUtils.valueOrFallback(
                            it.exception?.message,
                            "获取列表数据失败"
                        )
                    )
                }
            }
            observe(moreListState()) {
                if (it is LoadState.Loaded) {
                    val data = it.data<DiscountSubsidyListModel>()
                    updateStatData(data?.statData)
                    val listData = data?.pageList?.list

                    // An empty page appends nothing; if data itself is null, the load-more state
                    // is left as it was.
                    if (!listData.isNullOrEmpty()) {
                        adapter.addData(listData)
                    }
                    if (data != null) {
                        if (data.pageList?.hasNext == true) {
                            adapter.loadMoreComplete()
                            adapter.setEnableLoadMore(true)
                        } else {
                            adapter.loadMoreEnd(true)
                            adapter.setEnableLoadMore(false)
                        }
                    }
                }
                // A failed page clears the loading footer and re-enables load-more, so scrolling
                // can try the same page again.
                if (it is LoadState.LoadError) {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                }
            }
        }
        // After a submission event, the list reloads with the current status and filterKey.
        observe(LongStore.discountSubmitted) { event ->
            viewModel.getDiscountList(status, filterKey)
        }
    }

    override fun initData() {
        super.initData()
        // With lazyLoad set, this returns before any request, and that includes calls from
        // pull-to-refresh. Loads then come only from setFilterKey, retry or a LongStore event.
        if(lazyLoad){
            return
        }
        viewModel.getDiscountList(status, filterKey)
    }

    /**
     * Writes the counts to tab indexes 0 to 3 in that order; with no stat data, all four are set
     * to 0.
     */
    private fun updateStatData(data: DiscountSubsidyStatData?) {
        // order: toApply,toAudit,toSettle,settled
        (activity as? DiscountSubsidyListActivity)?.setTabTitle(data?.toApply?:0,0)
        (activity as? DiscountSubsidyListActivity)?.setTabTitle(data?.toAudit?:0,1)
        (activity as? DiscountSubsidyListActivity)?.setTabTitle(data?.toSettle?:0,2)
        (activity as? DiscountSubsidyListActivity)?.setTabTitle(data?.settled?:0,3)

    }

    /**
     * Stores the key before requesting, so later retries and pages use it; this call ignores
     * lazyLoad.
     */
    fun setFilterKey(searchKey: String?) {
        filterKey = searchKey
        viewModel.getDiscountList(status, searchKey)
    }
}
