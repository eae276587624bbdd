/*
 * Shows one page-by-page list of rescue clues for a fixed status, filtered by a keyword,
 * top-filter ids and an only-self flag that are all passed to every view-model request. The first
 * page comes from getRescueList, and later pages are appended from getMoreRescueList as the user
 * scrolls. Results come back through the listState, moreListState and payState observers, which
 * update the adapter, the host activity's tab counts and its swipe spinner. Row taps open the clue
 * detail, and action buttons open follow-up, arrival, assignment or type-change screens or a
 * confirm dialog. Outside triggers from CounterHolder reload the first page.
 */
package com.brasaza.gaia.rescue.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.ChangeRescueWarningTypeActivity
import com.brasaza.gaia.rescue.RescueAssignEditActivity
import com.brasaza.gaia.rescue.RescueConfirmArriveActivity
import com.brasaza.gaia.rescue.RescueDetailActivity
import com.brasaza.gaia.rescue.RescueFollowEditActivity
import com.brasaza.gaia.rescue.RescueListActivity
import com.brasaza.gaia.rescue.adapter.RescueClueListAdapter
import com.brasaza.gaia.rescue.model.RescueClue
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.viewmodel.RescueClueListVM
import kotlinx.android.synthetic.main.fragment_crash_rescue.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AccidentStatus
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.CounterHolder
import unnamed.FirstItemTopOffsetDecoration
import unnamed.SearchEventSource
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.WorkBenchMenuCache
import unnamed.StringUtils.valueOrFallback

/**
 * Lists rescue clues for the given status. isLazy skips the first request in initData,
 * and isOnlySelf can later be replaced through updateSelection.
 */
class AllRescueListFragment(
    private val status: String? = null,
    private val isLazy: Boolean = false,
    private var isOnlySelf: Boolean = false,
) : BaseFragment() {

    /**
     * Called after every first-page result, success or failure, but never after a load-more page.
     */
    private var refreshListener: (() -> Unit)? = null
    /**
     * Filter state kept between calls, so the first-page request and each load-more request send
     * the same filters; changing it through the setters below always starts a new first-page
     * request.
     */
    private var keyword: String? = null
    private var selectedIds: ArrayList<Int>? = null    // 顶部筛选的选中项
    /**
     * Built once, on first use, so the store check and button permissions read at that moment are
     * not updated later in the fragment's life.
     */
    private val adapter by lazy {
        RescueClueListAdapter(
            needBottomButton = UserSession.loginUserOrgType == UserOrgType.STORE.key,
            buttonPermission = WorkBenchMenuCache.getCollisionProcessButtons()
        )
    }

    /**
     * Exposes listState, moreListState and payState, which initView observes; each request below
     * reports only through those states.
     */
    private val viewModel by viewModel<RescueClueListVM>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_crash_rescue, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        // Works on the layout inflated in onCreateView, adding a top offset for the first row
        // before the adapter is attached.
        recycler_view.addItemDecoration(
            FirstItemTopOffsetDecoration(dp2px(10f))
        )
        recycler_view.adapter = adapter
        // A clue without an id shows a toast and opens nothing; otherwise the id is wrapped in a
        // bundle sent as the KEY_OF_PARA_BUNDLE extra, the same wrapping every screen here uses.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val item = adapter.data[position] as RescueClueItem
            val id = item.id
            if (id.isNullOrBlank()) {
                ToastHelper.show("线索id为空")
                return@OnItemClickListener
            }
            val bundle = Bundle().apply {
                putString("BUNDLE_KEY_OF_COLLISION_ID", id)
            }
            Intent(activity, RescueDetailActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
                activity?.startActivity(this)
            }
        })

        // The retry button on the error view reloads page one with the current filters, not the
        // page that failed.
        adapter.setRetryCallback {
            requestList()
        }

        // Sends the same status and filters as requestList, so appended pages belong to the list
        // already shown.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            viewModel.getMoreRescueList(status, keyword, selectedIds, isOnlySelf)
        }, recycler_view)
        // The adapter reports a row action by its label; clue may be null, in which case its
        // fields fall back to null or false in the bundles. Each branch tracks its analytics event
        // even when no screen is started.
        adapter.actionListener = { id, action, clue ->
            val clueId = id
            when (action) {
                "跟进" -> {
                    val bundle = Bundle()
                    bundle.putString("INTENT_KEY_OF_CLUE_ID", id)
                    Intent(activity, RescueFollowEditActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(this)
                    }
                    AnalyticsTracker.track("collision","collision_list","operate_collision_follow")
                }
                "确认到店" -> {
                    // Arrival and "complete info" open the same screen; they differ only in the
                    // addition-info flag, and only the second also passes the clue status.
                    val bundle = Bundle().apply {
                        putString("BUNDLE_KEY_OF_COLLISION_ID", clueId)
                        putBoolean("KEY_OF_IS_ADDITION_INFO", false)
                        putBoolean("KEY_OF_HAS_TERMINAL", clue?.hasTerminal ?: false)
                        putString("KEY_ONF_OCCUR_TIME", clue?.occurTime)
                    }
                    Intent(activity, RescueConfirmArriveActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(this)
                    }
                    AnalyticsTracker.track("collision","collision_list","operate_collision_arrived")
                }
                "补全资料" -> {
                    val bundle = Bundle().apply {
                        putString("BUNDLE_KEY_OF_COLLISION_ID", clueId)
                        putBoolean("KEY_OF_IS_ADDITION_INFO", true)
                        putString("KEY_OF_STATUS", clue?.status)
                        putBoolean("KEY_OF_HAS_TERMINAL", clue?.hasTerminal ?: false)
                        putString("KEY_ONF_OCCUR_TIME", clue?.occurTime)
                    }
                    Intent(activity, RescueConfirmArriveActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(this)
                    }
                    AnalyticsTracker.track("collision","collision_list","operate_collision_supply")
                }
                "核实安全" -> {
                    val messageType = clue?.messageType
                    // 核实类型
                    activity?.let {
                        // Nothing opens unless both the message type and the clue id are present;
                        // the default selection is the only thing that differs from the accident
                        // branch below.
                        if (messageType != null && clueId != null) {
                            ChangeRescueWarningTypeActivity.start(
                                activity = it,
                                clueId = clueId,
                                clueType = messageType,
                                defaultSelectType = AccidentStatus.Safe.code,
                                requestCode = 219
                            )
                        }
                    }
                    AnalyticsTracker.track("collision","collision_list","click_all_safe")
                }
                "确认事故" -> {
                    val messageType = clue?.messageType
                    // 核实类型
                    activity?.let {
                        if (messageType != null && clueId != null) {
                            ChangeRescueWarningTypeActivity.start(
                                activity = it,
                                clueId = clueId,
                                clueType = messageType,
                                defaultSelectType = AccidentStatus.Confirm.code,
                                requestCode = 219
                            )
                        }
                    }
                    AnalyticsTracker.track("collision","collision_list","click_all_accident")
                }
                "线索确认" -> {
                    // The dialog can't be cancelled by tapping outside it, so one of the two
                    // buttons must close it; the outcome of payConfirm comes back through
                    // payState.
                    KAlertDialog.show(this) {
                        title = "线索确认"
                        message = "您确定要查看车辆信息及联系方式吗？确认后该线索将变成计费线索"
                        positiveText = "确定"
                        negativeText = "取消"
                        cancelable = false
                    }?.onPositiveButtonClick {
                        viewModel.payConfirm(clueId)
                        it.dismiss()
                    }?.onNegativeButtonClick {
                        it.dismiss()
                    }
                    AnalyticsTracker.track("collision","collision_list","charge_confirmation")
                }
                "线索分配" -> {
                    // The current assignee's name and phone go along so the assign screen can show
                    // who holds the clue now.
                    val bundle = Bundle().apply {
                        putString("KEY_OF_COLLISION_ID", clueId)
                        putString("KEY_OF_CURRENT_ASSIGNEE_NAME", clue?.assigneeName)
                        putString("KEY_OF_CURRENT_ASSIGNEE_PHONE", clue?.assigneePhone)
                    }
                    Intent(activity, RescueAssignEditActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(this)
                    }
                    AnalyticsTracker.track("collision","collision_list","distribution")
                }
            }
        }
    }

    override fun initView() {
        super.initView()
        // Loading posts 0L and both end states post 1L, so each listener sees a start and an end
        // for every first-page request.
        observe(viewModel.listState) {
            if (it is LoadState.Loading) {
                findSwipeLayout()?.isRefreshing = true
                SearchEventSource.loadingStatus().post(0L)
            }
            if (it is LoadState.Loaded) {
                SearchEventSource.loadingStatus().post(1L)
                // Tab counts are set by position: 0 pending, 1 following, 2 arrive, 3 finished, 4
                // notArrive; a null result or count sets that tab to 0.
                val crashClue = it.data() as RescueClue?
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.pendingCount ?: 0, 0)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.followingCount ?: 0, 1)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.arriveCount ?: 0, 2)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.finishedCount ?: 0, 3)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.notArriveCount ?: 0, 4)
                adapter.setNewData(crashClue?.pageList?.list)
                adapter.notifyDataSetChanged()
                findSwipeLayout()?.isRefreshing = false
                adapter.showEmpty()
                // hasNext true leaves load-more on; false or missing ends it and turns it off, so
                // a single short page never triggers getMoreRescueList.
                if (crashClue?.pageList?.hasNext == true) {
                    adapter.setEnableLoadMore(true)
                } else {
                    adapter.loadMoreEnd(true)
                    adapter.setEnableLoadMore(false)
                }
                refreshListener?.invoke()
            }
            if (it is LoadState.LoadError) {
                SearchEventSource.loadingStatus().post(1L)
                findSwipeLayout()?.isRefreshing = false
                // The error view gets the failure code, and the toast falls back to a fixed text
                // when the exception or its message is missing.
                adapter.showError(it.code)
                ToastHelper.show(it.exception?.message.valueOrFallback("获取列表数据失败"))
                refreshListener?.invoke()
            }
        }

        observe(viewModel.moreListState) {
            if (it is LoadState.Loaded) {
                val crashClue = it.data() as RescueClue?
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.pendingCount ?: 0, 0)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.followingCount ?: 0, 1)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.arriveCount ?: 0, 2)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.finishedCount ?: 0, 3)
                (activity as? RescueListActivity)?.updateTabTitle(crashClue?.statusCount?.notArriveCount ?: 0, 4)
                // An empty page adds no rows but still reaches the footer update below.
                crashClue?.pageList?.list?.run {
                    if (isNotEmpty()) {
                        adapter.addData(this)
                    }
                }
                // With a null result the load-more footer is left as it was.
                if (crashClue != null) {
                    if (crashClue.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }
            }
            // A failed page is not appended; load-more is turned back on so the next scroll to the
            // end sends the same request again.
            if (it is LoadState.LoadError) {
                adapter.loadMoreComplete()
                adapter.setEnableLoadMore(true)
            }
        }

        observe(viewModel.payState) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            // After a successful pay confirmation, page one is reloaded so the row reflects its
            // new state; a failure only shows the message and keeps the list.
            if (it is LoadState.Loaded) {
                ToastHelper.show("提交成功")
                dismissProgressDialog()
                requestList()
            }
            if (it is LoadState.LoadError) {
                val exception = it.exception
                ToastHelper.show(exception?.message)
                dismissProgressDialog()
            }
        }
        // Any new value on these holders reloads page one with the current filters.
        observe(CounterHolder.clueFollowedUp) {
            requestList()
        }

        // 刷新逻辑
        observeSinceCreated(CounterHolder.clueAssigned) {
            requestList()
        }
    }

    override fun initData() {
        super.initData()
        // With isLazy the list stays empty until something calls requestList, such as setKeyword,
        // updateSelection, a retry or a CounterHolder event.
        if (!isLazy) {
            requestList()
        }
    }

    fun setRefreshListener(listener: () -> Unit) {
        refreshListener = listener
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword
        requestList()
    }

    /**
     * Replaces both filters at once and reloads, so the list never mixes results from old and new
     * filters.
     */
    fun updateSelection(ids: ArrayList<Int>?, onlySelf: Boolean) {
        this.selectedIds = ids
        this.isOnlySelf = onlySelf
        requestList()
    }

    /**
     * The spinner belongs to the host activity; under any other host this returns null and refresh
     * changes are skipped.
     */
    private fun findSwipeLayout(): SwipeRefreshLayout? {
        return (activity as? RescueListActivity)?.getSwipeLayout()
    }

    /**
     * Always asks for the first page; load-more requests are sent only from the adapter's
     * load-more listener.
     */
    private fun requestList() {
        viewModel.getRescueList(status, keyword, selectedIds, isOnlySelf)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
