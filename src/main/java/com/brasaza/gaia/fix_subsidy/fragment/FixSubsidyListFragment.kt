/*
 * Shows a status-filtered, paged list of fix subsidy records inside FixSubsidyListActivity, and
 * drives that activity's swipe layout and tab titles. initArguments wires the adapter: tapping a
 * row opens the detail screen with the item id, and the submit action opens the apply screen with
 * the item as a parcel. Retry, load-more and the activity's refresh all call FixSubsidyVM again
 * with the current status and keyword. initView observes the first-page state, the next-page state
 * and LongCacheHolder.fixSubmitted, then replaces or appends adapter data and refreshes the stat
 * counts from each loaded page. The keyword field is shared by every request path, so setKeyword
 * changes what later retries and pages fetch.
 */
package com.brasaza.gaia.fix_subsidy.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyApplyActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyDetailActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyListActivity
import com.brasaza.gaia.fix_subsidy.adapter.FixSubsidyListAdapter
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyListModel
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyModel
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyStatData
import com.brasaza.gaia.fix_subsidy.viewmodel.FixSubsidyVM
import kotlinx.android.synthetic.main.fragment_fix_subsidy_list.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.SearchEventSource
import unnamed.FirstItemTopOffsetDecoration
import unnamed.LongCacheHolder
import unnamed.StringUtils
import unnamed.ToastHelper

class FixSubsidyListFragment(val status: String? = null, private val isLazy: Boolean = false) : BaseFragment() {

    /**
     * Read from the host activity on every access, so it is null when the fragment is not attached
     * to a FixSubsidyListActivity, and the refresh indicator updates are then skipped.
     */
    private val swipeLayout: SwipeRefreshLayout? get() = (activity as? FixSubsidyListActivity)?.getSwipeLayout()
    private val adapter: FixSubsidyListAdapter by lazy { FixSubsidyListAdapter() }
    private val viewModel: FixSubsidyVM by viewModel()
    /**
     * Starts null and changes only through setKeyword, so a null keyword is sent until a search
     * sets one.
     */
    private var keyword: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_fix_subsidy_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))

        //列表
        recycler_view.adapter = adapter
        //item点击
        adapter.setOnItemClickListener { _, _, position ->
            val model = adapter.getItem(position) as FixSubsidyModel?
            val fixId = model?.id
            val bundle = Bundle()
            bundle.putString("INTENT_KEY_OF_FIX_ID", fixId)
            val intent = Intent(activity, FixSubsidyDetailActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }
        //去提交补贴
        adapter.setClickListener {
            AnalyticsTracker.track("app_sxx", "app_sxx_list", "app_click_sxx_commit")
            val bundle = Bundle()
            // The apply screen gets the whole clicked model, not just its id as the detail screen
            // does.
            bundle.putParcelable("KEY_FIX_MODEL", it)
            val intent = Intent(activity, FixSubsidyApplyActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }
        //网络错误重试
        adapter.setRetryCallback { viewModel.getFixList(status, keyword) }
        //加载更多数据
        adapter.setOnLoadMoreListener({ viewModel.getMoreFixList(status, keyword) }, recycler_view)
        //刷新
        (activity as? FixSubsidyListActivity)?.addRefreshListener {
            initData()
        }
    }


    override fun initView() {
        super.initView()
        //获取列表数据
        observe(viewModel.fixListState) {
            // Loading shows the spinner and posts 0L; both Loaded and LoadError post 1L, so every
            // request that starts also ends with a 1L post.
            if (it is LoadState.Loading) {
                swipeLayout?.isRefreshing = true
                SearchEventSource.loadingStatus().post(0L)
            }
            if (it is LoadState.Loaded) {
                swipeLayout?.isRefreshing = false
                SearchEventSource.loadingStatus().post(1L)
                val model = it.data() as FixSubsidyListModel?
                //展示申请选项
                showStatCounts(model?.statData)
                //刷新列表
                adapter.setNewData(model?.pageList?.list)
                //空界面
                adapter.showEmpty()
                //是否还有更多数据
                if (model?.pageList?.hasNext == true) {
                    adapter.setHasMore(true)
                } else {
                    adapter.setEnableLoadMore(true)
                    adapter.setHasMore(false)
                }
            }
            if (it is LoadState.LoadError) {
                SearchEventSource.loadingStatus().post(1L)
                swipeLayout?.isRefreshing = false
                //网络错误
                adapter.showError(it.code)
                ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message, "获取列表数据失败"))
            }
        }
        observe(viewModel.moreFixListState) {
            if (it is LoadState.Loaded) {
                // A next page also carries stat data, so the tab counts are refreshed on every
                // appended page, not only on a full reload.
                val model = it.data() as FixSubsidyListModel?
                //展示申请选项
                showStatCounts(model?.statData)

                val list = model?.pageList?.list
                // A null or empty page appends nothing, so existing rows remain.
                if (!list.isNullOrEmpty()) adapter.addData(list)
                if (model != null) {
                    if (model.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setHasMore(true)
                    } else {
                        adapter.setEnableLoadMore(true)
                        adapter.setHasMore(false)
                    }
                }
            }
            if (it is LoadState.LoadError) {
                // After a failed page, loading is completed and hasMore is set back to true, so
                // scrolling can request the same page again.
                adapter.loadMoreComplete()
                adapter.setHasMore(true)
            }
        }
        //发起刷新
        observe(LongCacheHolder.fixSubmitted) {
            // A subsidy submitted elsewhere reloads the first page with the current status and
            // keyword, and isLazy does not block this reload.
            viewModel.getFixList(status, keyword)
        }
    }

    override fun initData() {
        super.initData()
        // The activity refresh listener goes through here, so it also does nothing while isLazy
        // is true.
        if (!isLazy) viewModel.getFixList(status, keyword)
    }

    /**
     * Tabs 0 to 3 take toApply, toAudit, toSettle and settled in that order. Each missing count
     * becomes 0, so null data sets all four tab counts to 0.
     */
    private fun showStatCounts(data: FixSubsidyStatData?) {
        (activity as? FixSubsidyListActivity)?.setTabTitle(data?.toApply ?: 0, 0)
        (activity as? FixSubsidyListActivity)?.setTabTitle(data?.toAudit ?: 0, 1)
        (activity as? FixSubsidyListActivity)?.setTabTitle(data?.toSettle ?: 0, 2)
        (activity as? FixSubsidyListActivity)?.setTabTitle(data?.settled ?: 0, 3)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword
        // The keyword is stored before the fetch, so later retries and load-more calls use it too;
        // unlike initData, this fetch runs even when isLazy is true.
        viewModel.getFixList(status, keyword)
    }
}
