/*
 * A screen that lists discount subsidies in tabs, with one fragment per SubsidyStatus held in a
 * ViewPager2. Fragments register callbacks through addRefreshListener and report counts back
 * through setTabTitle. Pull-to-refresh, the LongLiveDataHolder event and the search refresh event
 * all fan out to those callbacks. The toolbar search box is not focusable; tapping it logs an
 * analytics event and opens the search screen with a shared-element transition.
 */
package com.brasaza.gaia.discount_subsidy.activity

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
import com.brasaza.gaia.discount_subsidy.fragment.DiscountSubsidyListFragment
import unnamed.AnalyticsTracker
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.SubsidyStatus
import unnamed.TabHelper
import unnamed.TabLayoutUtils

class DiscountSubsidyListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_discount_list

    /**
     * Kept in registration order. The list is only ever added to, so a callback registered twice
     * runs twice on each refresh.
     */
    private val refreshListeners = ArrayList<() -> Unit>()

    /**
     * Lazy, so the view lookups happen after the layout is set. The first use is when the tab
     * titles are set in initView.
     */
    private val tabPagerBinder by lazy {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = findViewById<ViewPager2>(R.id.view_pager)

        return@lazy TabHelper(tabLayout, viewPager)
    }

    private lateinit var fragmentList: List<DiscountSubsidyListFragment>


    override fun initView() {
        super.initView()
        findViewById<TabLayout>(R.id.tab_layout).apply {
            TabLayoutUtils.setTabMinWidth(this, SubsidyStatus.getList().size)
        }

        // The fragments are built eagerly in SubsidyStatus.getList() order. Pager positions,
        // PageSelectedTracker and setTabTitle all index by position, so this order must match
        // getTitleList().
        fragmentList = SubsidyStatus.getList().map { DiscountSubsidyListFragment(it.code) }

        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            searchFocusable = false
            searchClickAction = {
                AnalyticsTracker.track(
                    "app_zjwy",
                    "app_zjwy_list",
                    "app_click_zjwy_list_search"
                )

                startSearchActivity()
            }

        }.refresh()

        findViewById<ViewPager2>(R.id.view_pager).apply {
            // Returns the instances built above instead of creating new ones on each call.
            adapter = object : FragmentStateAdapter(this@DiscountSubsidyListActivity) {
                override fun getItemCount(): Int {
                    return fragmentList.size
                }

                override fun createFragment(position: Int): Fragment {
                    return fragmentList[position]
                }
            }
        }
        tabPagerBinder.setTabs(SubsidyStatus.getTitleList())
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // Pull-to-refresh is enabled only when the app bar is fully expanded (offset 0).
                // While it is collapsed, a downward drag expands the bar instead of starting a
                // refresh.
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = verticalOffset == 0
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            runRefreshListeners()
        }

        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(PageSelectedTracker())
    }

    override fun initObserver() {
        super.initObserver()
        // Both event sources trigger the same broadcast as a manual pull-to-refresh.
        observeEvent(LongLiveDataHolder.longLiveData4) {
            runRefreshListeners()
        }

        observeEvent(SearchEventSource.refreshEvent()) {
            runRefreshListeners()
        }
    }

    /**
     * 通知刷新
     */
    private fun runRefreshListeners() {
        // Runs each registered callback synchronously, in order.
        refreshListeners.forEach { it() }
    }


    class PageSelectedTracker : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            // The position is looked up in the same status list that built the fragments. The four
            // listed statuses each log a distinct click event, and any other status logs nothing.
            when (SubsidyStatus.getList()[position]) {
                SubsidyStatus.TO_APPLY -> {
                    AnalyticsTracker.track(
                        "app_zjwy",
                        "app_zjwy_list",
                        "app_click_zjwy_toApply"
                    )
                }

                SubsidyStatus.TO_AUDIT -> {
                    AnalyticsTracker.track(
                        "app_zjwy",
                        "app_zjwy_list",
                        "app_click_zjwy_toAudit"
                    )
                }

                SubsidyStatus.TO_SETTLE -> {
                    AnalyticsTracker.track(
                        "app_zjwy",
                        "app_zjwy_list",
                        "app_click_zjwy_toSettle"
                    )
                }

                SubsidyStatus.SETTLED -> {
                    AnalyticsTracker.track(
                        "app_zjwy",
                        "app_zjwy_list",
                        "app_click_zjwy_settled"
                    )
                }

                else -> {}
            }
        }
    }

    private fun startSearchActivity() {
        // The transition name "search" pairs the toolbar search view with the view carrying the
        // same transition name in the search screen.
        startActivity(Intent(this, DiscountSubsidySearchListActivity::class.java), ActivityOptions
            .makeSceneTransitionAnimation(this, toolbarConfig.searchView, "search").toBundle())
    }

    /**
     * 添加刷新监听
     */
    fun addRefreshListener(refreshListener: () -> Unit) {
        refreshListeners.add(refreshListener)
    }

    /**
     * 设置Tab标题
     */
    fun setTabTitle(size: Int, pos: Int) {
        // Positions with no tab title are ignored. For position 1, a size of 12 gives the title
        // followed by " 12", and a size of -3 gives the title followed by " 0".
        if (pos >= SubsidyStatus.getTitleList().size) {
            return
        }
        tabPagerBinder.setTabTitle(
            SubsidyStatus.getTitleList()[pos] + " " + if (size < 0) "0" else "$size", pos
        )
    }

}
