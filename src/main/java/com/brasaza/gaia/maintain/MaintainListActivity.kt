/*
 * Shows a maintenance list split over four tabs, each a MaintainListFragment, in a ViewPager2
 * linked to a tab layout. The four fragments are created lazily by the tab factories and held in
 * fields. The pager adapter hands out those same instances, and refreshAllFragments reaches them
 * too. Pull-to-refresh and two observed events all go through refreshAllFragments, which passes
 * the shared SwipeRefreshLayout to each fragment. Tapping the toolbar search logs an event and
 * opens MaintainSearchActivity. Entering the screen and switching tabs send analytics events.
 */
package com.brasaza.gaia.maintain

import android.app.ActivityOptions
import android.content.Intent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.maintain.fragments.MaintainListFragment
import unnamed.AnalyticsTracker
import unnamed.MaintainCacheHolder
import unnamed.SearchEventSource
import unnamed.TabHelper
import androidx.viewpager2.adapter.FragmentStateAdapter

class MaintainListActivity : BaseActivity() {

    /**
     * Accessing any of these four fields creates its fragment. refreshAllFragments touches all of
     * them, so it creates any fragment the pager has not yet asked for.
     */
    private val allFragment: MaintainListFragment by lazy {
        AllTabFragmentFactory.createAllFragment()
    }
    private val mileageFragment: MaintainListFragment by lazy {
        MileageTabFragmentFactory.createMileageFragment()
    }
    private val timeFragment: MaintainListFragment by lazy {
        TimeTabFragmentFactory.createTimeFragment()
    }
    private val delayFragment: MaintainListFragment by lazy {
        DelayTabFragmentFactory.createDelayFragment()
    }

    /**
     * Lazy, so both views are looked up on first use in initView, not while the activity is
     * constructed and has no views yet.
     */
    private val tabHelper: TabHelper by lazy {
        TabHelper(findViewById(R.id.tab_layout), findViewById(R.id.view_pager_maintain))
    }

    override val layoutId = R.layout.activity_main_tain_list

    override fun initView() {
        super.initView()

        //配置搜索
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "搜索车主姓名/手机号码"
            searchFocusable = false
            // The toolbar search view is the shared element of the scene transition, under the
            // name "search".
            searchClickAction = {
                AnalyticsTracker.track("workbench_maintain_notice", "app_maintain_notice", "app_click_maintain_notice_search")
                startActivity(
                    Intent(this@MaintainListActivity, MaintainSearchActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this@MaintainListActivity,
                        toolbarConfig.searchView,
                        "search")
                        .toBundle())
            }
            refresh()
        }

        //配置 viewPager
        findViewById<ViewPager2>(R.id.view_pager_maintain).adapter =
            object : FragmentStateAdapter(this) {
                // The count 4 matches the four when branches and the four labels passed to
                // setTabs; positions outside 0..3 fall back to allFragment.
                override fun getItemCount() = 4
                override fun createFragment(position: Int) =
                    when (position) {
                        0 -> allFragment
                        1 -> mileageFragment
                        2 -> timeFragment
                        3 -> delayFragment
                        else -> allFragment
                    }
            }

        //配置tabLayout
        tabHelper.setTabs(listOf("全部", "里程到期", "时间到期", "延迟处理"), 1)

        // Opens on position 1, the mileage tab, without animation; setTabs above also receives 1,
        // so keep the two values in step.
        findViewById<ViewPager2>(R.id.view_pager_maintain).setCurrentItem(1, false)
        // Any pull refreshes all four tabs, not only the visible one.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            refreshAllFragments()
        }

        // TAB点击事件
        tabHelper.setOnTabSelectedListener(TabClickTracker::trackTabClick)

    }

    override fun initObserver() {
        super.initObserver()

        // Both external refresh signals also refresh every tab.
        observeEvent(MaintainCacheHolder.maintainListRefresh) {
            refreshAllFragments()
        }
        observeEvent(SearchEventSource.refreshEvent()) {
            refreshAllFragments()
        }
    }

    override fun initData() {
        super.initData()
        // 进入页面埋点
        AnalyticsTracker.track("workbench_maintain_notice",
            "maintain_notice", "click_all")
    }

    private fun refreshAllFragments() {
        // The same SwipeRefreshLayout is looked up again for each fragment and passed to each one.
        allFragment.canRefresh(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        mileageFragment.canRefresh(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        timeFragment.canRefresh(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        delayFragment.canRefresh(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
    }

}
