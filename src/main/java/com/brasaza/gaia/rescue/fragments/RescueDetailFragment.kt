/*
 * Shows a rescue clue's details as one scrolling page of child-fragment sections, with a tab bar
 * that both drives the scroll position and follows it. Picking a tab scrolls to the sum of the
 * heights of the sections above it. Scrolling walks the same running heights to decide which tab
 * to highlight. The flags scrollLocked, tabScrollPending and suppressTabSync are shared by the
 * listeners and bindClueData, and they stop each side from triggering the other again. The app bar
 * offset and the scroll position together decide whether the activity's pull-to-refresh is
 * enabled, and bindClueData pushes one clue to every section.
 */
package com.brasaza.gaia.rescue.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.NestedScrollingView
import com.brasaza.gaia.rescue.model.RescueClueDetail
import unnamed.BaseFragment
import unnamed.TabController
import unnamed.TabLayoutUtils
import kotlin.math.abs

class RescueDetailFragment : BaseFragment() {

    // region 页面引用
    private val headerFragment: RescueDetailHeaderFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_header) as RescueDetailHeaderFragment
    }
    private val rescueInfoFragment: RescueDetailRescueInfoFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_rescue_info) as RescueDetailRescueInfoFragment
    }
    private val vehicleInfoFragment: RescueDetailVehicleInfoFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_vehicle_info) as RescueDetailVehicleInfoFragment
    }
    private val arriveInfoFragment: RescueDetailArriveInfoFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_arrive_info) as RescueDetailArriveInfoFragment
    }
    private val insuranceInfoFragment: RescueDetailInsuranceInfoFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_insurance_info) as RescueDetailInsuranceInfoFragment
    }
    private val reviewListFragment: RescueReviewListFragment by lazy {
        childFragmentManager.findFragmentById(R.id.fragment_review_info) as RescueReviewListFragment
    }
    // endregion

    private val tabController by lazy {
        val tabLayout = requireView().findViewById(R.id.tab_layout) as TabLayout
        TabController(tabLayout)
    }
    /**
     * The index order here must match the section order in the scroll math below: index 0 is the
     * rescue-info section and index 4 is the review list.
     */
    private val tabTitles = listOf("事故信息", "车辆信息", "到店信息", "线索信息", "审核记录")

    private var clueDetail: RescueClueDetail? = null
    private var collisionId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_rescue_detail, container, false)
    }

    override fun initArguments() {
        super.initArguments()


        // requireView means this needs the inflated view; the tabs' minimum width is set from the
        // count of titles.
        val tabLayout = requireView().findViewById(R.id.tab_layout) as TabLayout
        TabLayoutUtils.setTabMinWidth(tabLayout, tabTitles.size)

        /**
         * 标签初始化
         */
        tabController.setTabs(tabTitles, 0)
        /**
         * 标签选中监听器
         */
        tabController.onTabSelectListener = { index ->
            // 跳转时需要切换选中标签，这里又会被回调，如果正在跳转，则不处理回调
            if (suppressTabSync) {
                // A selection caused by bindClueData is consumed here without scrolling;
                // suppressTabSync is checked first, so one callback clears only one flag.
                suppressTabSync = false
            } else if (tabScrollPending) {
                // A selection made by the scroll listener is swallowed here, so the page is not
                // jumped back to the start of that section.
                tabScrollPending = false
            } else {
                // The target is the sum of the heights of all sections before index: for example,
                // index 2 with sections 800 and 600 px tall gives 1400. A section with no view
                // counts as 0.
                var scrollYTo = 0

                if (index > 0) {
                    scrollYTo += rescueInfoFragment.view?.height ?: 0
                }
                if (index > 1) {
                    scrollYTo += vehicleInfoFragment.view?.height ?: 0
                }
                if (index > 2) {
                    scrollYTo += arriveInfoFragment.view?.height ?: 0
                }
                if (index > 3) {
                    scrollYTo += insuranceInfoFragment.view?.height ?: 0
                }

                // 滚动通知锁定，停止处理滚动回调，跳转完成时释放锁
                scrollLocked = true
                // Only the first tab leaves the app bar as it is; every other tab collapses it as
                // well as scrolling.
                if (index > 0) {
                    requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)
                }
                requireView().findViewById<NestedScrollingView>(R.id.scroll_view).smoothScrollTo(0, scrollYTo)
            }
        }

        /**
         * AppBarLayout 滚动监听器，用于在 Header 滚动后控制下拉刷新是否可用
         */
        requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Stored for updateSwipeRefreshEnabled, which needs both this offset and the last
                // scroll position.
                this@RescueDetailFragment.verticalOffset = verticalOffset
                updateSwipeRefreshEnabled()
            }
        })

        requireView().findViewById<NestedScrollingView>(R.id.scroll_view).setScrollStateListener(object : NestedScrollingView.ScrollStateListener {
            override fun onScrollStateChanged(newState: Int) {
                // State 0 ends a tab jump: both flags are cleared, so scroll callbacks resume
                // syncing the tabs and a leftover pending flag cannot swallow a later tap.
                if (newState == 0) {
                    tabScrollPending = false
                    scrollLocked = false
                }
            }

        })

        /**
         * 主滚动视图滚动监听器，用于同步标签选中状态
         */
        requireView().findViewById<NestedScrollingView>(R.id.scroll_view).setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Recorded before the lock check, so pull-to-refresh gating stays current even
                // during a tab jump.
                this@RescueDetailFragment.scrollY = v!!.scrollY
                updateSwipeRefreshEnabled()

                // 当滚动位置锁定时不处理滚动回调
                if (scrollLocked) return

                // Each block adds the next section's height and picks the first section whose end
                // lies past scrollY. For example, with heights 800 and 600 and scrollY 1000, 1000
                // is not below 800 but is below 1400, so tab 1 is picked. tabScrollPending is set
                // only when the tab actually changes, so the callback that change triggers is
                // ignored.
                var totalScrollYThreshold = 0

                totalScrollYThreshold += rescueInfoFragment.view?.height ?: 0
                if (v.scrollY < totalScrollYThreshold) {
                    if (tabController.currentTab != 0) {
                        tabScrollPending = true
                        tabController.currentTab = 0
                    }
                    return
                }

                totalScrollYThreshold += vehicleInfoFragment.view?.height ?: 0
                if (v.scrollY < totalScrollYThreshold) {
                    if (tabController.currentTab != 1) {
                        tabScrollPending = true
                        tabController.currentTab = 1
                    }
                    return
                }

                totalScrollYThreshold += arriveInfoFragment.view?.height ?: 0
                if (v.scrollY < totalScrollYThreshold) {
                    if (tabController.currentTab != 2) {
                        tabScrollPending = true
                        tabController.currentTab = 2
                    }
                    return
                }

                totalScrollYThreshold += insuranceInfoFragment.view?.height ?: 0
                if (v.scrollY < totalScrollYThreshold) {
                    if (tabController.currentTab != 3) {
                        tabScrollPending = true
                        tabController.currentTab = 3
                    }
                    return
                }

                // When scrollY is past the end of the review list, the tab is left as it is.
                totalScrollYThreshold += reviewListFragment.view?.height ?: 0
                if (v.scrollY < totalScrollYThreshold) {
                    if (tabController.currentTab != 4) {
                        tabScrollPending = true
                        tabController.currentTab = 4
                    }
                }
            }
        })
    }

    private fun updateSwipeRefreshEnabled() {
        // The refresh layout belongs to the host activity; the method returns quietly when there
        // is no activity or the activity has no such view.
        val swipeRefreshLayout = activity?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) ?: return
        // Refresh is enabled only near the top: the app bar offset must be within 5 px and the
        // content scroll within 10 px. For example, an offset of -3 with a scroll of 12 disables
        // it.
        swipeRefreshLayout.isEnabled = (abs(verticalOffset) <= 5 && abs(scrollY) <= 10)
    }

    fun bindClueData(clueData: RescueClueDetail, collisionId: String) {
        // Rebinding can move the selected tab, so the next selection callback is ignored instead
        // of scrolling the page. If the tab did not move, the flag is cleared again below.
        val tabBeforeBind = tabController.currentTab
        this.suppressTabSync = true
        this.clueDetail = clueData
        this.collisionId = collisionId
        // Every section gets the same clue and collision id, while the fields keep a copy of the
        // references for this fragment.
        headerFragment.bindClueDetail(clueData, collisionId)
        rescueInfoFragment.setData(clueData, collisionId)
        insuranceInfoFragment.bindClueDetail(clueData, collisionId)
        vehicleInfoFragment.bindData(clueData, collisionId)
        arriveInfoFragment.bindClueDetail(clueData, collisionId)
        reviewListFragment.bindClueDetail(clueData, collisionId)
        if (tabController.currentTab == tabBeforeBind) {
            this.suppressTabSync = false
        }
    }

    /**
     * These hold the last values seen by the offset listener and the scroll listener.
     */
    private var verticalOffset: Int = 0
    private var scrollY: Int = 0
    // 滚动位置锁
    private var scrollLocked = false
    // tab 滚动等待触发标志
    private var tabScrollPending = false
    // 为 true 时忽略下一次标签选中回调
    private var suppressTabSync = false

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
