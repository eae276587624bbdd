/*
 * Lists omitted reports in three tabs: RescueOmitFragment instances of type AUDIT, REJECT and
 * RESULT, paged by ViewPager2 and labelled through TabHelper. The toolbar search field cannot take
 * focus here. Tapping it opens RescueOmitSearchActivity with a shared-element transition named
 * "search", and the right action opens AddOmitReportActivity. The fragments call back into this
 * activity in two ways. They register callbacks that a pull-to-refresh fires, and they report
 * counts that are written into the tab titles by index.
 */
package com.brasaza.gaia.rescue

import android.app.ActivityOptions
import android.content.Intent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.rescue.fragments.RescueOmitFragment
import com.brasaza.gaia.rescue.viewmodel.RescueOmitListVM
import unnamed.ArriveNoticePagerAdapter
import unnamed.TabHelper
import unnamed.getViewModel

class RescueOmitReportListActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_rescue_omit_report

    private val viewModel by lazy {
        getViewModel(RescueOmitListVM::class, null, null)
    }

    private val tabHelper by lazy {
        TabHelper(findViewById<TabLayout>(R.id.tab_layout), findViewById<ViewPager2>(R.id.view_pager))
    }

    private val auditFragment: RescueOmitFragment by lazy {
        RescueOmitFragment(type = "AUDIT")
    }

    private val rejectFragment: RescueOmitFragment by lazy {
        RescueOmitFragment(type = "REJECT")
    }

    private val resultFragment: RescueOmitFragment by lazy {
        RescueOmitFragment(type = "RESULT")
    }

    /**
     * Set at construction, which forces all three lazy fragments to be created then. The order
     * here must match tabTitles and the indices 0, 1 and 2 used by the show*Count methods.
     */
    private val fragments: ArrayList<RescueOmitFragment> = arrayListOf(
        auditFragment,
        rejectFragment,
        resultFragment)

    private val auditTitle = "待审核"
    private val rejectTitle = "已驳回"
    private val resultTitle = "评定结果"

    private val tabTitles = arrayListOf(auditTitle, rejectTitle, resultTitle)

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            rightTitle = "新增"
            searchEnabled = true
            searchHint = "搜索车主姓名/手机号码/车架号"
            searchFocusable = false
            searchClickAction = {
                startActivity(Intent(this@RescueOmitReportListActivity, RescueOmitSearchActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this@RescueOmitReportListActivity,
                                toolbarConfig.searchView, "search").toBundle())
            }
            rightClickAction = {
                startActivity(Intent(this@RescueOmitReportListActivity, AddOmitReportActivity::class.java))
            }
            refresh()
        }

        findViewById<ViewPager2>(R.id.view_pager).adapter = ArriveNoticePagerAdapter(this, fragments)
        // tabHelper is first touched here, after super.initView, because its lazy block looks up
        // the tab layout and pager by id.
        tabHelper.setTabs(tabTitles)

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            refreshAll()
        }
    }

    private fun refreshAll() {
        // Runs each registered callback in the order it was added; with none registered, the
        // gesture runs nothing.
        listeners.forEach {
            it.invoke()
        }
    }

    private var listeners = arrayListOf<() -> Unit>()

    /**
     * Example: adding a fourth callback makes the size 4, so the one at index 0 is removed and the
     * three latest remain.
     */
    fun addRefreshListener(refreshListener: () -> Unit) {
        listeners.add(refreshListener)

        // Only the three most recent listeners are kept
        if (listeners.size > 3) {
            listeners.removeAt(0)
        }
    }

    fun showAuditCount(count: Int) {
        // Negative counts show as 0: -1 gives the audit title followed by 0, and 5 gives it
        // followed by 5. Index 0 is the audit tab.
        tabHelper.setTabTitle("${auditTitle} ${if (count < 0) 0 else count}", 0)
    }

    fun showRejectCount(count: Int) {
        // Same clamping as showAuditCount, applied to tab index 1, the rejected tab.
        tabHelper.setTabTitle("${rejectTitle} ${if (count < 0) 0 else count}", 1)
    }

    fun showResultCount(count: Int) {
        // Same clamping again, applied to tab index 2, the result tab.
        tabHelper.setTabTitle("${resultTitle} ${if (count < 0) 0 else count}", 2)
    }

    companion object
}
