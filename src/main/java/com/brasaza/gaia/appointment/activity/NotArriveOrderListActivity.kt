/*
 * Shows appointments in two swipeable tabs, not-arrived and canceled, each backed by an
 * AppointmentListFragment for that state. The toolbar's search field opens the appointment search
 * screen with a shared-element transition instead of taking input here. The toolbar settings are
 * written before super.onCreate(), and the pager, tabs and page callback are wired after it. Each
 * page selection sends an analytics event for the tab chosen.
 */
package com.brasaza.gaia.appointment.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.fragment.AppointmentListFragment
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.AnalyticsTracker
import unnamed.ArriveNoticePagerAdapter
import unnamed.TabHelper

class NotArriveOrderListActivity : BaseActivity() {
    override val layoutId: Int get() = R.layout.activity_not_arrive_order_list

    /**
     * Lazy, so findViewById runs only at its first use in onCreate, after super.onCreate().
     */
    private val tabController by lazy {
        TabHelper(findViewById(R.id.tab_layout), findViewById(R.id.view_pager))
    }

    private val notArriveFragment by lazy { AppointmentListFragment.newInstance(AppointState.NOTARRIVE) }

    private val cancelFragment by lazy { AppointmentListFragment.newInstance(AppointState.CANCELED) }
    /**
     * Reading both lazy fragments here creates them when the activity is constructed. List order
     * fixes the pages: index 0 is not-arrived, index 1 is canceled.
     */
    private val fragments = arrayListOf(notArriveFragment, cancelFragment)

    /**
     * Titles must stay index-aligned with fragments and with the positions handled in
     * onPageSelected.
     */
    private val tabTitles = arrayListOf("未到店", "已取消")

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.run {
            searchEnabled = true
            searchHint = "输入联系人姓名或手机号"
            searchFocusable = false
            // The search field is not focusable, so a tap runs this action, which animates
            // searchView into the "search" shared element of AppointmentSearchActivity.
            searchClickAction = {
                val intent = Intent(this@NotArriveOrderListActivity, AppointmentSearchActivity::class.java)
                val options = ActivityOptions.makeSceneTransitionAnimation(this@NotArriveOrderListActivity, searchView, "search")
                startActivity(intent, options.toBundle())
            }
        }
        super.onCreate(savedInstanceState)
        findViewById<ViewPager2>(R.id.view_pager).adapter = ArriveNoticePagerAdapter(this, fragments)
        // Pull-to-refresh is turned off for this screen.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
        tabController.setTabs(tabTitles)
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Position 0 tracks the not-arrived tab and 1 the canceled tab; any other position
                // tracks nothing.
                when (position) {
                    0 -> {
                        AnalyticsTracker.track("order", "order_not_arrive_not", "click_state_not")
                    }
                    1 -> {
                        AnalyticsTracker.track("order", "order_not_arrive_cancel", "click_state_cancel")
                    }
                }
            }
        })
    }
}
