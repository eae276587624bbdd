/*
 * Shows one WindowSubsidyListFragment per audit status in a ViewPager2 tied to tabs, with a
 * toolbar search box that opens the search screen. Pull-to-refresh, a long-lived event and a
 * search refresh event all go through notifyRefreshListeners to the callbacks registered with
 * addRefreshListener. updateTabTitle lets a caller put a count into a tab label. Pages are indexed
 * by SubsidyAuditStatus.getList() and tab labels by getTitleList().
 */
package com.brasaza.gaia.window_subsidy.activity

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.window_subsidy.fragment.WindowSubsidyListFragment
import unnamed.AnalyticsTracker
import androidx.viewpager2.adapter.FragmentStateAdapter
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.SubsidyAuditStatus
import unnamed.TabHelper
import unnamed.TabLayoutUtils

class WindowSubsidyListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_window_subsidy_list

    private lateinit var fragmentList: List<WindowSubsidyListFragment>

    override fun initView() {
        super.initView()

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        TabLayoutUtils.setTabMinWidth(tabLayout, SubsidyAuditStatus.getList().size)

        // Fragments are created once here, and the adapter below hands back these same instances
        // by position.
        fragmentList = SubsidyAuditStatus.getList().map {
            WindowSubsidyListFragment(it.code)
        }

        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            searchFocusable = false
            searchClickAction = {
                AnalyticsTracker.track(
                    "app_no_worry_window",
                    "app_no_worry_window_list",
                    "app_click_no_worry_window_list_search"
                )
                startSearchActivity()
            }
        }.refresh()

        findViewById<ViewPager2>(R.id.view_pager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragmentList.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragmentList[position]
            }
        }
        pagerHelper.setTabs(SubsidyAuditStatus.getTitleList())

        // Pull-to-refresh is enabled only while the app bar is fully expanded, at offset 0, so
        // scrolling a collapsed list upward does not start a refresh.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = verticalOffset == 0
        })
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            notifyRefreshListeners()
        }

        findViewById<ViewPager2>(R.id.view_pager)
            .registerOnPageChangeCallback(PageChangeTracker())
    }

    override fun initObserver() {
        super.initObserver()
        observeEvent(LongLiveDataHolder.longLiveData4) {
            notifyRefreshListeners()
        }
        observeEvent(SearchEventSource.refreshEvent()) {
            notifyRefreshListeners()
        }
    }

    private fun notifyRefreshListeners() {
        refreshListeners.forEach {
            it.invoke()
        }
    }

    /**
     * Callbacks run in the order they were added, and a callback added twice runs twice per
     * refresh.
     */
    private val refreshListeners = arrayListOf<() -> Unit>()

    private fun startSearchActivity() {
        // The shared element name "search" pairs the toolbar search view with the view that
        // carries that transition name in the search screen.
        val options = ActivityOptions.makeSceneTransitionAnimation(this, toolbarConfig.searchView, "search")
        startActivity(Intent(this, WindowSubsidySearchActivity::class.java), options.toBundle())
    }

    /**
     * Created on first use, which is setTabs in initView, after the layout's tab and pager views
     * exist.
     */
    private val pagerHelper: TabHelper by lazy {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = findViewById<ViewPager2>(R.id.view_pager)
        return@lazy TabHelper(tabLayout, viewPager)
    }

    fun addRefreshListener(refreshListener: () -> Unit) {
        refreshListeners.add(refreshListener)
    }

    // 更新具体看板的表头数字
    fun updateTabTitle(number: Int, index: Int) {
        val list = SubsidyAuditStatus.getTitleList()
        // Out-of-range indexes are ignored and negative counts show as 0, so number -3 at index 1
        // gives the second title followed by " 0".
        if (index >= list.size) return
        val fixedNumber =
            if (number < 0) 0
            else number
        pagerHelper.setTabTitle(list[index] + " " + fixedNumber, index)
    }

}
