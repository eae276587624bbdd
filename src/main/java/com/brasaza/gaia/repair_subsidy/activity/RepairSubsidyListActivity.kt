/*
 * Shows repair subsidy lists in a ViewPager2, with one tab and one RepairSubsidyListFragment for
 * each ClueStatus status. Tab labels, fragments and page-change tracking all index ClueStatus
 * lists by position, so those lists must stay in the same order. Pull-to-refresh and two observed
 * events all end in notifyRefresh. It calls every callback that fragments registered through
 * addRefreshListener. Fragments can put counts in their tab titles through setTabTitle.
 */
package com.brasaza.gaia.repair_subsidy.activity

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.repair_subsidy.fragment.RepairSubsidyListFragment
import kotlinx.android.synthetic.main.activity_repair_list.*
import unnamed.AnalyticsTracker
import unnamed.ClueStatus
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.TabHelper
import unnamed.TabLayoutUtils

class RepairSubsidyListActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_repair_list
    /**
     * Assigned in initView before the adapter that reads it is attached.
     */
    private lateinit var fragmentList: List<RepairSubsidyListFragment>
    /**
     * Created on first use, so the synthetic tab_layout and view_pager lookups only run once the
     * layout exists.
     */
    private val tabMediator: TabHelper by lazy {
        TabHelper(tab_layout, view_pager)
    }

    override fun initView() {
        super.initView()
        TabLayoutUtils.setTabMinWidth(tab_layout, ClueStatus.getStatuses().size)
        fragmentList = ClueStatus.getStatuses()
            .map { RepairSubsidyListFragment(it.getCode()) }
        toolbarConfig.run {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            // The field is not typed into here; a tap runs searchClickAction, which opens the
            // separate search screen.
            searchFocusable = false
            searchClickAction = {
                AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_list", "app_click_no_worry_repair_list_search")
                openSearch()
            }
            refresh()
        }
        view_pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragmentList.size
            // Returns the prebuilt instance for each position rather than creating a new fragment.
            override fun createFragment(position: Int): Fragment = fragmentList[position]
        }
        tabMediator.setTabs(ClueStatus.getLabels())

        // Refresh is enabled only at offset 0, when the bar is fully expanded.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            swipe_refresh_layout.isEnabled = verticalOffset == 0
        }) //AppBarLayout滚动监听
        swipe_refresh_layout.setOnRefreshListener {
            notifyRefresh()
        }
        view_pager.registerOnPageChangeCallback(PageSelectListener())
    }

    override fun initObserver() {
        super.initObserver()
        observeEvent(LongLiveDataHolder.longLiveData4) {
            notifyRefresh()
        }
        observeEvent(SearchEventSource.refreshEvent()) {
            notifyRefresh()
        }
    }

    private fun notifyRefresh() {
        refreshListeners.forEach { it.invoke() }
    }

    private fun openSearch() {
        startActivity(
            Intent(this, RepairSubsidySearchListActivity::class.java),
            ActivityOptions.makeSceneTransitionAnimation(this, toolbarConfig.searchView, "search")
                .toBundle()
        )
    }

    class PageSelectListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // The position indexes getStatuses directly, in fragment order; statuses with no case
            // are not tracked.
            when(ClueStatus.getStatuses()[position]) {
                ClueStatus.TO_APPLY -> AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_list", "app_click_no_worry_repair_toApply")
                ClueStatus.TO_AUDIT -> AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_list", "app_click_no_worry_repair_toAudit")
                ClueStatus.TO_SETTLE -> AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_list", "app_click_no_worry_repair_toSettle")
                ClueStatus.SETTLED -> AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_list", "app_click_no_worry_repair_settled")
                else -> {}
            }
        }
    }

    /**
     * Property initializers run at construction, so this list exists before initView or any
     * observer uses it. Duplicate callbacks are kept, and each one is called on every refresh.
     */
    private val refreshListeners = arrayListOf<()->Unit>()

    fun addRefreshListener(refreshListener: () -> Unit) {
        refreshListeners.add(refreshListener)
    }

    fun setTabTitle(count: Int, position: Int) {
        if (position >= ClueStatus.getLabels().size) return
        // A negative count is shown as 0. For example, count -3 at position 1 shows the second
        // label followed by " 0".
        tabMediator.setTabTitle("${ClueStatus.getLabels()[position]} ${if (count < 0) 0 else count}", position)
    }

}
