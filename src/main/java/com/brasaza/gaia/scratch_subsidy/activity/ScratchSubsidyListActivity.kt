/*
 * Shows a tabbed, paged list that has one ScratchSubsidyListFragment for each status in
 * RescueStatus.visibleStatuses. The fragments, tab labels and page-change tracking are all indexed
 * in that same status order, so page i, fragment i and label i always match. Refresh triggers from
 * swipe-to-refresh, the long-lived data event and the search refresh event all go through
 * notifyRefreshListeners. That method runs the callbacks that fragments register with
 * addRefreshListener, and fragments report counts back through updateTabTitle. The search box is
 * not focusable, so tapping it logs an analytics event and opens the search screen with a
 * shared-element transition.
 */
package com.brasaza.gaia.scratch_subsidy.activity

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.scratch_subsidy.fragment.ScratchSubsidyListFragment
import unnamed.AnalyticsTracker
import unnamed.LongLiveDataHolder
import unnamed.RescueStatus
import unnamed.SearchEventSource
import unnamed.TabHelper
import unnamed.TabLayoutUtils

class ScratchSubsidyListActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_scratch_list

    /**
     * Lazy so the views are looked up on first use instead of at construction, when the activity
     * has no views yet.
     */
    private val tabHelper by lazy {
        TabHelper(findViewById(R.id.tab_layout), findViewById(R.id.view_pager))
    }

    /**
     * Assigned in initView before the adapter is attached, because the adapter's getItemCount and
     * createFragment read it.
     */
    private lateinit var fragmentList: List<ScratchSubsidyListFragment>
    /**
     * Every registered callback runs in insertion order on each refresh trigger, and a callback
     * added twice runs twice.
     */
    private val refreshListeners = arrayListOf<() -> Unit>()

    override fun initView() {
        super.initView()
        // 设置tab
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // Passes the number of tabs so the minimum tab width is computed from that count.
        TabLayoutUtils.setTabMinWidth(tabLayout, RescueStatus.visibleStatuses.size)
        // The fragments are built in visibleStatuses order, so fragment index equals status index.
        fragmentList = RescueStatus.visibleStatuses.map { ScratchSubsidyListFragment(it.getApiName()) }

        toolbarConfig.let {
            it.searchEnabled = true
            it.searchHint = "请输入车架号/车牌号码/所有人"
            it.searchMaxLength = 40
            // Not focusable, so a tap runs searchClickAction instead of opening the keyboard here.
            it.searchFocusable = false
            it.searchClickAction = {
                AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_list_search")
                openSearch()
            }
            it.refresh()
        }

        val viewPagerAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragmentList.size

            // Returns the pre-built instance for this position, so page i always shows the
            // fragment for visibleStatuses[i].
            override fun createFragment(position: Int): Fragment = fragmentList[position]
        }

        findViewById<ViewPager2>(R.id.view_pager).let {
            it.adapter = viewPagerAdapter
        }

        // Labels must be in the same order as visibleStatuses for titles and pages to line up.
        tabHelper.setTabs(RescueStatus.visibleLabels)
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = verticalOffset == 0
        })

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            notifyRefreshListeners()
        }

        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The position indexes visibleStatuses, and statuses other than the four listed
                // log nothing.
                when (RescueStatus.visibleStatuses[position]) {
                    RescueStatus.TO_APPLY -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_toApply")
                    }
                    RescueStatus.TO_AUDIT -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_toAudit")
                    }
                    RescueStatus.TO_SETTLE -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_toSettle")
                    }
                    RescueStatus.SETTLED -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_list", "app_click_no_worry_scratch_settled")
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun notifyRefreshListeners() {
        refreshListeners.forEach {
            it()
        }
    }

    override fun initObserver() {
        super.initObserver()

        // Both observed events lead to the same fan-out as a manual pull-to-refresh.
        observeEvent(LongLiveDataHolder.longLiveData4) {
            notifyRefreshListeners()
        }

        observeEvent(SearchEventSource.refreshEvent()) {
            notifyRefreshListeners()
        }
    }

    private fun openSearch() {
        // The toolbar search view is the shared element named "search", so it carries over into
        // the search screen's toolbar.
        startActivity(Intent(this, ScratchSubsidySearchListActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(this, toolbarConfig.searchView, "search").toBundle())
    }

    fun addRefreshListener(refreshListener: () -> Unit) {
        refreshListeners.add(refreshListener)
    }

    fun updateTabTitle(count: Int, position: Int) {
        // Positions at or beyond the label count are ignored.
        if (position >= RescueStatus.visibleLabels.size) {
            return
        }
        // Negative counts are shown as 0, so count -3 at position 1 becomes "<label 1> 0" and
        // count 5 becomes "<label 1> 5".
        tabHelper.setTabTitle("${RescueStatus.visibleLabels[position]} ${if (count < 0) 0 else count}", position)
    }
}
