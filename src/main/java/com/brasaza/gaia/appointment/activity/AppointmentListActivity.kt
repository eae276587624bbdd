/*
 * Shows appointments in three swipeable pages (pending, handed and arrived), each an
 * AppointmentListFragment built for one AppointState, with tabs driven by TabHelper over the same
 * ViewPager2. onCreate sets up the toolbar, then calls super.onCreate, then attaches the pager
 * adapter, the tab titles and a page callback, in that order. The toolbar's search view opens
 * AppointmentSearchActivity with a shared-element transition. Its right action logs an analytics
 * event and opens NotArriveOrderListActivity. Page selections are reported to AnalyticsTracker by
 * position.
 */
package com.brasaza.gaia.appointment.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.fragment.AppointmentListFragment
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.AnalyticsTracker
import unnamed.ArriveNoticePagerAdapter
import unnamed.TabHelper

/**
 * Appointment list activity
 */
class AppointmentListActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_appoint_list

    /**
     * The lazy initializer looks up the tab layout and pager only when first read, which happens
     * in onCreate after super.onCreate has run.
     */
    private val tabController : TabHelper by lazy {
        TabHelper(findViewById<TabLayout>(R.id.tab_layout), findViewById<ViewPager2>(R.id.view_pager))
    }

    /**
     * Pending fragment
     */
    private val pendingFragment : AppointmentListFragment by lazy {
        AppointmentListFragment.newInstance(AppointState.PENDING)
    }
    private val handedFragment : AppointmentListFragment by lazy {
        AppointmentListFragment.newInstance(AppointState.HANDED)
    }
    private val arrivedFragment : AppointmentListFragment by lazy {
        AppointmentListFragment.newInstance(AppointState.ARRIVED)
    }

    /**
     * Building this list reads all three lazy fragments, so they are created when the activity is
     * constructed; their order must match tabTitles and the positions handled in
     * PageChangeTracker.
     */
    private val fragments = arrayListOf(pendingFragment, handedFragment, arrivedFragment)
    private val tabTitles = arrayListOf("待处理", "已受理", "已到店")

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            rightTitle = "未到店订单"
            searchEnabled = true
            searchHint = "输入联系人姓名或手机号"
            searchFocusable = false
            // The toolbar's search view is passed as the shared element under the name "search",
            // so the search screen can animate from it.
            searchClickAction = {
                val intent = Intent(this@AppointmentListActivity,AppointmentSearchActivity::class.java)
                val option = ActivityOptions.makeSceneTransitionAnimation(
                    this@AppointmentListActivity,toolbarConfig.searchView, "search")
                startActivity(intent,option.toBundle())
            }
            rightClickAction = {
                AnalyticsTracker.track("order","order_not_arrive","click_order_not_arrive")
                startActivity(Intent(this@AppointmentListActivity,NotArriveOrderListActivity::class.java))
            }
        }
        super.onCreate(savedInstanceState)

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let {
            it.isEnabled = false
        }

        findViewById<ViewPager2>(R.id.view_pager).let {
            it.adapter = ArriveNoticePagerAdapter(this,fragments)
        }

        tabController.setTabs(tabTitles)

        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(PageChangeTracker())
    }

    /**
     * Page change tracker
     */
    class PageChangeTracker : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Positions follow the fragments list: 0 is pending, 1 is handed and 2 is arrived; any
            // other position logs nothing.
            when (position) {
                0 -> {
                    AnalyticsTracker.track("order","order_pending","click_state_wait")
                }
                1 -> {
                    AnalyticsTracker.track("order","order_handled","click_state_deal")
                }
                2 -> {
                    AnalyticsTracker.track("order","order_arrived","click_state_already")
                }
            }
        }
    }
}
