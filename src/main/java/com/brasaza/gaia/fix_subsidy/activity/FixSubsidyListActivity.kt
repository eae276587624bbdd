/*
 * Shows one list page per task status in a ViewPager2 with matching tabs, and a toolbar search box
 * that opens the search screen. Refresh fans out: callers register callbacks with
 * addRefreshListener. A swipe, the longLiveData4 event or the search refresh event then invokes
 * every registered callback in order. setTabTitle lets callers show a count next to a tab's label.
 * Selecting a page sends an analytics event for some statuses.
 */
package com.brasaza.gaia.fix_subsidy.activity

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
import com.brasaza.gaia.fix_subsidy.fragment.FixSubsidyListFragment

import unnamed.AnalyticsTracker
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.TabHelper
import unnamed.TabLayoutUtils
import unnamed.TaskStatus

/**
 * des: 修复补贴
 */
class FixSubsidyListActivity : BaseActivity() {
    /**
     * Built on first use, in initView's setTabs call or a later setTabTitle call. After that, both
     * methods share the one binder.
     */
    private val tabPagerBinder: TabHelper by lazy {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager2 = findViewById<ViewPager2>(R.id.view_pager)
        TabHelper(tabLayout, viewPager2)
    }
    /**
     * Assigned in initView before the adapter is attached. The adapter reads it, so it must not be
     * used before initView runs.
     */
    private lateinit var fragmentList: List<FixSubsidyListFragment>
    override val layoutId = R.layout.activity_fix_list

    override fun initView() {
        super.initView()
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // The minimum tab width is based on the number of statuses, which is also the number of
        // pages and tabs.
        TabLayoutUtils.setTabMinWidth(tabLayout, TaskStatus.allStatuses().size)
        // One fragment per TaskStatus. The page position indexes TaskStatus.allStatuses() here and again
        // in onPageSelected, so the two must keep the same order.
        fragmentList = buildList {
            for (taskStatus in TaskStatus.allStatuses()) {
                add(FixSubsidyListFragment(taskStatus.code()))
            }
        }
        toolbarConfig.run {
            this.searchEnabled = true
            this.searchHint = "请输入车架号/车牌号码/所有人"
            this.searchMaxLength = 40
            this.searchFocusable = false
            this.searchClickAction = {
                AnalyticsTracker.track(
                    "app_sxx",
                    "app_sxx_list",
                    "app_click_sxx_list_search"
                )
                openSearchScreen()
            }
            // Called only after every search setting above has been assigned.
            this.refresh()
        }
        findViewById<ViewPager2>(R.id.view_pager).apply {
            adapter = object : FragmentStateAdapter(this@FixSubsidyListActivity) {
                override fun getItemCount(): Int {
                    return fragmentList.size
                }

                // Returns the instance already built for that position, so the page count and
                // order match TaskStatus.allStatuses().
                override fun createFragment(position: Int): Fragment {
                    return fragmentList[position]
                }

            }
        }
        // Labels come from allLabels, so label i must describe status i for tabs to line up with
        // pages.
        tabPagerBinder.setTabs(TaskStatus.allLabels())
        // Swipe-to-refresh is enabled only while the app bar is fully expanded (offset 0). A
        // downward drag while it is collapsed therefore does not start a refresh.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = verticalOffset == 0
            })

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            runRefreshListeners()
        }
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Statuses with no case below send no analytics event.
                when (TaskStatus.allStatuses()[position]) {
                    TaskStatus.TO_APPLY -> {
                        AnalyticsTracker.track(
                            "app_sxx",
                            "app_sxx_list",
                            "app_click_sxx_toApply"
                        )
                    }

                    TaskStatus.TO_AUDIT -> {
                        AnalyticsTracker.track(
                            "app_sxx",
                            "app_sxx_list",
                            "app_click_sxx_toAudit"
                        )
                    }

                    TaskStatus.TO_SETTLE -> {
                        AnalyticsTracker.track(
                            "app_sxx",
                            "app_sxx_list",
                            "app_click_sxx_toSettle"
                        )
                    }

                    TaskStatus.SETTLED -> {
                        AnalyticsTracker.track(
                            "app_sxx",
                            "app_sxx_list",
                            "app_click_sxx_settled"
                        )
                    }

                    else -> {}
                }
            }
        })

    }

    override fun initObserver() {
        super.initObserver()
        observeEvent(LongLiveDataHolder.longLiveData4) {
            runRefreshListeners()
        }
        observeEvent(SearchEventSource.refreshEvent()) {
            runRefreshListeners()
        }
    }


    /**
     * Filled by addRefreshListener and run in insertion order on each refresh trigger.
     */
    private val refreshListeners = mutableListOf<() -> Unit>()
    private fun runRefreshListeners() {
        refreshListeners.forEach { it.invoke() }
    }

    private fun openSearchScreen() {
        val intent = Intent(this, FixSubsidySearchListActivity::class.java)
        // The toolbar's searchView is passed as a shared element under the name "search". The
        // search screen needs a view with that transition name for the animation to match.
        startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(
                this,
                this.toolbarConfig.searchView,
                "search"
            )
                .toBundle()
        )
    }

    fun addRefreshListener(refreshListener: () -> Unit) {
        this.refreshListeners.add(refreshListener)
    }

    /**
     * 设置Tab的标题
     */
    fun setTabTitle(count: Int, position: Int) {
        // Positions past the last label are ignored, so an out-of-range index cannot throw.
        if (position >= TaskStatus.allLabels().size) {
            return
        }
        // Negative counts show as 0. For example, count -3 gives "<label> 0" and count 5 gives
        // "<label> 5".
        tabPagerBinder.setTabTitle("${TaskStatus.allLabels()[position]} ${if (count < 0) 0 else count}", position)
    }
}
