/*
 * Shows the step subsidy list as tabs over a ViewPager2, with one tab and one page per
 * SubsidyAuditState.list entry, in that order; each page is a StepSubsidyListFragment built from
 * that state's code. A pull-down refresh and two observed events all run the callbacks registered
 * through addRefreshListener. Pull-down refresh is only enabled while the app bar has no offset.
 * Selecting a page logs an analytics event for its state. Tapping the search box opens
 * StepSubsidySearchActivity with a shared-element transition instead of taking input here.
 */
package com.brasaza.gaia.step_subsidy.activity

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.step_subsidy.fragment.StepSubsidyListFragment
import kotlinx.android.synthetic.main.activity_step_subsidy_list.*
import unnamed.AnalyticsTracker
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.SubsidyAuditState
import unnamed.TabHelper
import unnamed.TabLayoutUtils
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Tabs, pages and page tracking all follow SubsidyAuditState.list order.
 */
class StepSubsidyListActivity : BaseActivity() {
    /**
     * Filled in initView. Index i holds the fragment for SubsidyAuditState.list[i], which is the
     * order the adapter and PageTrackListener rely on.
     */
    private lateinit var fragmentList: MutableList<StepSubsidyListFragment>
    /**
     * Callbacks run in the order they were added. The list is never cleared, so adding the same
     * lambda twice runs it twice.
     */
    private val refreshListeners = ArrayList<() -> Unit>()

    /**
     * Lazy, so the synthetic tab_layout and view_pager lookups happen on first use in initView
     * rather than at construction, when no views exist yet.
     */
    private val tabPagerHelper by lazy {
        TabHelper(tab_layout, view_pager)
    }

    override val layoutId = R.layout.activity_step_subsidy_list


    override fun initView() {
        super.initView()
        // 根据页签数量调整页签的最小宽度
        TabLayoutUtils.setTabMinWidth(tab_layout, SubsidyAuditState.list.size)

        // 构造 Fragment 列表
        val list = mutableListOf<StepSubsidyListFragment>()
        // For example, a list of four states yields four fragments and four pages, indexed 0 to 3.
        for (state in SubsidyAuditState.list) {
            list.add(StepSubsidyListFragment(state.getCode()))
        }
        fragmentList = list

        toolbarConfig.apply {
            // 搜索
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            searchFocusable = false
            // The search box is not focusable here, so a tap only logs the event and opens the
            // separate search screen.
            searchClickAction = {
                AnalyticsTracker.track(
                    "app_travel_subsidy",
                    "app_travel_subsidy_list",
                    "app_click_travel_subsidy_list_search"
                )
                openSearchActivity()
            }

            refresh()
        }

        // createFragment hands back the prebuilt instance at that position instead of making a new
        // one.
        view_pager.adapter = object : FragmentStateAdapter(this@StepSubsidyListActivity) {
            override fun getItemCount(): Int = fragmentList.size
            override fun createFragment(position: Int): Fragment = fragmentList[position]
        }

        tabPagerHelper.setTabs(SubsidyAuditState.listLabels)

        // appbar layout 滑动偏移量监听，用于控制刷新控件是否可用
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, i ->
            // 只有当前无偏移时，下拉刷新才有效
            swipe_refresh_layout.isEnabled = (i == 0)
        })
        // swipe_refresh_layout 下拉刷新监听
        swipe_refresh_layout.setOnRefreshListener {
            // A pull-down refreshes whatever the registered callbacks refresh; this activity holds
            // no list data itself.
            runRefreshListeners()
        }

        // Logs one analytics event each time the selected page changes.
        view_pager.registerOnPageChangeCallback(PageTrackListener())
    }

    private class PageTrackListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // The position is looked up in the same list the fragments were built from. States
            // other than the four below log nothing.
            when (SubsidyAuditState.list[position]) {
                SubsidyAuditState.TO_APPLY -> AnalyticsTracker.track(
                    "app_travel_subsidy",
                    "app_travel_subsidy_list",
                    "app_click_travel_subsidy_to_apply"
                )
                SubsidyAuditState.TO_AUDIT -> AnalyticsTracker.track(
                    "app_travel_subsidy",
                    "app_travel_subsidy_list",
                    "app_click_travel_subsidy_to_audit"
                )
                SubsidyAuditState.TO_SETTLE -> AnalyticsTracker.track(
                    "app_travel_subsidy",
                    "app_travel_subsidy_list",
                    "app_click_travel_subsidy_to_settle"
                )
                SubsidyAuditState.SETTLED -> AnalyticsTracker.track(
                    "app_travel_subsidy",
                    "app_travel_subsidy_list",
                    "app_click_travel_subsidy_to_settled"
                )
                else -> {
                }
            }

        }
    }


    override fun initObserver() {
        super.initObserver()

        // Either event reruns the same refresh callbacks as a pull-down.
        observeEvent(LongLiveDataHolder.longLiveData4) {
            runRefreshListeners()
        }

        observeEvent(SearchEventSource.refreshEvent()) {
            runRefreshListeners()
        }
    }

    /**
     * Invokes each registered callback in turn; with none registered it does nothing.
     */
    private fun runRefreshListeners() = refreshListeners.forEach {
        it.invoke()
    }

    /**
     * share view 打开搜索界面
     */
    private fun openSearchActivity() {
        // The toolbar's search view is shared under the name "search" so it animates into the
        // search screen.
        startActivity(
            Intent(this, StepSubsidySearchActivity::class.java),
            ActivityOptions
                .makeSceneTransitionAnimation(
                    this,
                    toolbarConfig.searchView,
                    "search"
                )
                .toBundle()
        )
    }


    /**
     * 增加刷新监听
     */
    fun addRefreshListener(refreshListener: () -> Unit) {
        // Callbacks are only ever added, and each one runs on every refresh trigger for the life
        // of this activity.
        refreshListeners.add(refreshListener)
    }

    // 更新页签的数量
    fun updateTabTitle(count: Int, index: Int) {
        // Indexes past the end of the labels are ignored, so no tab title changes.
        if (index >= SubsidyAuditState.listLabels.size) return

        // A negative count shows as 0. For example, count -3 at index 1 gives the label plus " 0",
        // and count 5 gives the label plus " 5".
        tabPagerHelper.setTabTitle(
            SubsidyAuditState.listLabels[index] + ' ' + if (count < 0) 0 else count
            , index
        )
    }

}
