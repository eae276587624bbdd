/*
 * Shows a paged, keyword-filtered list of accident follow-up records and lets the user mark a
 * record as arrived, which opens its detail screen, or as not arrived after a confirmation dialog.
 * Requests go to AccidentFollowVM, and the fragment observes three of its states: listState
 * replaces the rows with a first page, moreListState appends later pages, and notArriveState
 * drives a progress dialog and a reload. The stored keyword is shared by every fetch path: initial
 * load, retry, load-more, the refresh event and setKeyword. When the host is
 * AccidentFollowListActivity, it supplies the swipe layout and receives the record total for its
 * title.
 */
package com.brasaza.gaia.accident_follow.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.activity.AccidentFollowDetailActivity
import com.brasaza.gaia.accident_follow.activity.AccidentFollowListActivity
import com.brasaza.gaia.accident_follow.adapter.AccidentFollowListAdapter
import com.brasaza.gaia.accident_follow.model.AccidentFollowListModel
import com.brasaza.gaia.accident_follow.viewmodel.AccidentFollowVM
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.model.PageList
import kotlinx.android.synthetic.main.fragment_accident_follow_list.*
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.FirstItemTopOffsetDecoration
import unnamed.SearchEventSource
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver

/**
 * With isLazy true, initData never fetches, so the list loads only through setKeyword, retry or
 * a refresh event.
 */
class AccidentFollowListFragment(private val isLazy: Boolean = false) : BaseFragment() {
    private val adapter: AccidentFollowListAdapter by lazy { AccidentFollowListAdapter() }
    /**
     * Created on first use, so the view model is resolved only when a fetch or an observer first
     * needs it.
     */
    private val viewModel: AccidentFollowVM by lazy {
        ViewModelResolver.getViewModel(
            this,
            AccidentFollowVM::class,
            null,
            null
        )
    }
    /**
     * Null until setKeyword is called; whatever it holds is passed unchanged to every first-page
     * and later-page fetch.
     */
    private var keyword: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_accident_follow_list, container, false)

    override fun initArguments() {
        super.initArguments()
        recycler_view.addItemDecoration(
            FirstItemTopOffsetDecoration(
                dp2px(
                    10f
                )
            )
        )
        recycler_view.adapter = adapter
        // The clicked position is resolved to an item here; if getItem yields null, id is null, so
        // the detail screen gets a null id and the not-arrived request gets an empty string.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item: AccidentFollowListModel? = adapter.getItem(position) as AccidentFollowListModel?
            val id: String? = item?.id
            when (view.id) {
                R.id.btn_arrived -> {
                    // 埋点：到店
                    AnalyticsTracker.track(
                        module = "accident_reminder",
                        page = "accident_car_to_remind_the_store",
                        event = "click_to_go_to_the_store"
                    )
                    // The id travels inside a nested Bundle under KEY_OF_PARA_BUNDLE rather than
                    // as a direct extra, so a reader must unwrap that bundle first and then read
                    // INTENT_KEY_OF_SCRATCH_ID.
                    val bundle = Bundle()
                    bundle.putString(
                        "INTENT_KEY_OF_SCRATCH_ID",
                        id
                    )
                    val intent = Intent(activity, AccidentFollowDetailActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    activity?.startActivity(intent)
                }
                R.id.btn_not_arrive -> {
                    // 埋点：未到店
                    AnalyticsTracker.track(
                        module = "accident_reminder",
                        page = "accident_car_to_remind_the_store",
                        event = "click_not_to_shop"
                    )
                    // The positive handler is attached only when show returns a dialog. Confirming
                    // dismisses the dialog before sending the request, and the request's outcome
                    // arrives later through notArriveState.
                    KAlertDialog.show(this@AccidentFollowListFragment) {
                        title = "未到店"
                        message = "你确认该车辆未到店吗？"
                        negativeText = "取消"
                        positiveText = "确定"
                    }?.onPositiveButtonClick {
                        it.dismiss()
                        markNotArrived(id ?: "")
                    }
                }
            }
        }
        // Retry reloads the first page, not the failed one, using the current keyword.
        adapter.setRetryCallback {
            viewModel.getAccidentFollowList(keyword)
        }
        adapter.setOnLoadMoreListener(
            {
                // Later pages reuse the stored keyword, so they keep the same filter as the
                // first page.
                viewModel.getMoreAccidentFollowList(
                    keyword
                )
            },
            recycler_view
        )
    }

    override fun initData() {
        super.initData()
        // With isLazy true this does nothing, which also holds when it is called again after a
        // successful not-arrived update.
        if (!isLazy) {
            viewModel.getAccidentFollowList(keyword)
        }
    }

    override fun initView() {
        super.initView()
        // Loading turns the spinner on and posts 0; Loaded and LoadError both turn it off and post
        // 1 before handling their result.
        observe(viewModel.listState) {
            when (it) {
                is LoadState.Loading -> {
                    getSwipeLayout()?.isRefreshing = true
                    // 0：开始加载，1：加载结束
                    SearchEventSource.instance.refreshEvent()
                        .post(0L)
                }
                else -> {}
            }
            when (it) {
                is LoadState.Loaded -> {
                    getSwipeLayout()?.isRefreshing = false
                    SearchEventSource.instance.refreshEvent()
                        .post(1L)
                    val list = it.data<PageList<AccidentFollowListModel>>()
                    (activity as? AccidentFollowListActivity)?.setTitleCount(list?.total ?: 0)
                    // The first page replaces all rows; a null page passes null data, and the
                    // title count falls back to 0.
                    adapter.setNewData(list?.list)
                    adapter.showEmpty()
                    // For example, hasNext false on the first page still enables load-more but
                    // marks it as having no more pages, while hasNext true only sets hasMore.
                    if (list?.hasNext == true) {
                        adapter.setHasMore(true)
                    } else {
                        adapter.setEnableLoadMore(true)
                        adapter.setHasMore(false)
                    }
                }
                is LoadState.LoadError -> {
                    getSwipeLayout()?.isRefreshing = false
                    SearchEventSource.instance.refreshEvent()
                        .post(1L)
                    // The error code goes to the adapter's error view, and the toast text comes
                    // from StringUtils.valueOrFallback with the exception message and a fixed
                    // fallback text.
                    adapter.showError(it.code)
                    it.exception.let {
                        ToastHelper.show(
                            msg = StringUtils.valueOrFallback(
                                it?.message, "获取列表数据失败"
                            )
                        )
                    }
                }
                else -> {}
            }
        }
        // Later pages append rows instead of replacing them, and the total carried by each page
        // updates the title again.
        observe(viewModel.moreListState) {
            when (it) {
                is LoadState.Loaded -> {
                    val list = it.data<PageList<AccidentFollowListModel>>()
                    (activity as? AccidentFollowListActivity)?.setTitleCount(list?.total ?: 0)
                    val items = list?.list
                    // A null or empty item list is not appended, but the paging flags below are
                    // still updated whenever a page object exists.
                    if (!items.isNullOrEmpty()) {
                        adapter.addData(items)
                    }
                    // With a null page, neither loadMoreComplete nor setHasMore is called.
                    if (list != null) {
                        if (list.hasNext) {
                            adapter.loadMoreComplete()
                            adapter.setHasMore(true)
                        } else {
                            adapter.setEnableLoadMore(true)
                            adapter.setHasMore(false)
                        }
                    }
                }
                is LoadState.LoadError -> {
                    // A failed page ends the load-more spinner and keeps hasMore true, so the list
                    // is not marked as finished.
                    adapter.loadMoreComplete()
                    adapter.setHasMore(true)
                }
                else -> {}
            }
        }
        // The progress dialog shown on Loading is dismissed on both Loaded and LoadError.
        observe(viewModel.notArriveState) {
            when (it) {
                is LoadState.Loading -> showProgressDialog()
                else -> {}
            }
            when (it) {
                is LoadState.Loaded -> {
                    dismissProgressDialog()
                    // Reloading goes through initData, so the list is refetched with the stored
                    // keyword only when isLazy is false.
                    initData()
                }
                is LoadState.LoadError -> {
                    dismissProgressDialog()
                    // The exception message is passed as it is, even when it is null.
                    ToastHelper.show(msg = it.exception?.message)
                }
                else -> {}
            }
        }
        // 刷新数据
        observeSinceCreated(SearchEventSource.instance.refreshEvent()) {
            // Each refresh event reloads the first page with the stored keyword.
            viewModel.getAccidentFollowList(keyword)
        }
    }

    private fun markNotArrived(id: String) {
        viewModel.updateAccidentFollowNotArrive(id)
    }

    /**
     * Calling with no argument sets the keyword to null and refetches the first page.
     */
    fun setKeyword(keyword: String? = null) {
        // The keyword is stored before fetching because load-more and the refresh event read it later.
        this.keyword = keyword
        viewModel.getAccidentFollowList(keyword)
    }

    /**
     * Null when the host is not AccidentFollowListActivity, in which case every isRefreshing
     * update in this fragment is skipped.
     */
    private fun getSwipeLayout(): SwipeRefreshLayout? =
        (activity as? AccidentFollowListActivity)?.getSwipeLayout()
}
