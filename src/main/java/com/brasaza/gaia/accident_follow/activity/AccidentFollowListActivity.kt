/*
 * Hosts an AccidentFollowListFragment under a toolbar and a read-only search box. Pull-to-refresh,
 * the initial data load and each followListRefresh event all reload the list through
 * fragment.setKeyword(). Clicking the search box records an analytics event and opens
 * AccidentFollowSearchListActivity with a shared-element transition. The refresh spinner tracks
 * SearchEventSource.loadingStatus(), and setTitleCount puts a count into the toolbar title.
 */
package com.brasaza.gaia.accident_follow.activity

import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.fragment.AccidentFollowListFragment
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.AnalyticsTracker
import unnamed.SearchEventSource
import unnamed.TimestampHolder

class AccidentFollowListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_accident_follow_list
    /**
     * Lazy so the refresh listener, the event observer and initData all act on the single instance
     * committed into R.id.container.
     */
    private val fragment: AccidentFollowListFragment by lazy {
        AccidentFollowListFragment(
            false
        )
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "事故车到店跟进"
            refresh()
        }
        disableRefreshLayout()
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener { fragment.setKeyword() }

        // commitNow runs the transaction at once instead of queuing it, so the fragment is
        // attached when initView returns.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()

        findViewById<View>(R.id.view_search_accident).findViewById<EditText>(R.id.editText_value)
            ?.apply {
                hint = "请输入车架号/车牌号/联系人姓名/手机号码"
            }
        findViewById<View>(R.id.view_search_accident).findViewById<EditText>(R.id.editText_value)
            ?.apply {
                // Not focusable, so a tap opens the search screen instead of the keyboard; the
                // 1000 ms guard below drops repeat taps.
                isFocusable = false
                setOnClickListener(object : View.OnClickListener {
                    private var lastClickTime: Long = 0
                    override fun onClick(v: View) {
                        if (System.currentTimeMillis() - lastClickTime > 1000) {
                            lastClickTime = System.currentTimeMillis()
                            AnalyticsTracker.track("accident_reminder","accident_car_to_remind_the_store","app_click_no_worry_repair_list_search")
                            openSearch()
                        }
                    }
                })
            }
        observe(SearchEventSource.loadingStatus()) {
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).apply {
                // The spinner shows for every status except exactly 1L, null included; for example
                // 0L keeps it spinning and 1L stops it.
                isRefreshing = it == null || it != 1L
            }
        }
        observeEvent(TimestampHolder.followListRefresh){
            fragment.setKeyword()
        }
    }

    override fun initData() {
        super.initData()
        fragment.setKeyword()
    }

    private fun openSearch() {
        // The search box is passed as the shared element under the name "search" for the scene
        // transition.
        startActivity(
            Intent(this, AccidentFollowSearchListActivity::class.java),
            ActivityOptions.makeSceneTransitionAnimation(
                this,
                findViewById<View>(R.id.view_search_accident),
                "search"
            ).toBundle()
        )
    }

    fun setTitleCount(count:Int) {
        toolbarConfig.apply {
            // Replaces the whole title, so a count of 5 gives the base title followed by （5） in
            // full-width parentheses.
            title = "事故车到店跟进（${count}）"
            refresh()
        }
    }

}
