/*
 * Shows the appointment maintenance to-do list. It hosts a MaintainListFragment built with
 * isAppoint and showLabel set to true, a search bar that opens MaintainSearchActivity with a
 * shared-element transition, and a swipe-to-refresh layout. The pull gesture, the
 * maintainListRefresh event and the search refresh event all call listFragment.canRefresh with the
 * same SwipeRefreshLayout. The public setTitleCount and setSearchVisible let other code change the
 * toolbar title and the search bar.
 */
package com.brasaza.gaia.maintain

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.maintain.fragments.MaintainListFragment
import unnamed.MaintainCacheHolder
import unnamed.SearchEventSource
import unnamed.SearchViewHolder

/**
 * 预约保养待办
 */
class AppointmentMaintainActivity : BaseActivity() {

    /**
     * Lazy, so initView adds this one instance and every refresh callback reaches the same
     * fragment.
     */
    private val listFragment by lazy {
        MaintainListFragment(isAppoint = true, showLabel = true)
    }

    override val layoutId: Int
        get() = R.layout.activity_appointment_maintain

    override fun initView() {
        super.initView()

        toolbarConfig.title = "保养提醒待办"
        toolbarConfig.refresh()

        // The search view is passed as the shared element named "search", and the bundle under
        // KEY_OF_PARA_BUNDLE sets INTENT_KEY_OF_IS_APPOINT to true for the search screen.
        SearchViewHolder(findViewById(R.id.view_search_maintain)).bind("搜索车主姓名/手机号码"){
            startActivity(Intent(this, MaintainSearchActivity::class.java)
                .putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putBoolean("INTENT_KEY_OF_IS_APPOINT", true)
                }),
                ActivityOptions.makeSceneTransitionAnimation(this, findViewById(R.id.view_search_maintain), "search")
                    .toBundle()
            )
        }

        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.add(R.id.view_container, listFragment)
        beginTransaction.show(listFragment)
        beginTransaction.commit()

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            listFragment.canRefresh(findViewById(R.id.swipe_refresh_layout))
        }
    }

    override fun initObserver() {
        super.initObserver()
        // A post to maintainListRefresh, as DelayHandleMaintainActivity does on success, reloads
        // the list here.
        observeEvent(MaintainCacheHolder.maintainListRefresh) {
            listFragment.canRefresh(findViewById(R.id.swipe_refresh_layout))
        }

        observeEvent(SearchEventSource.refreshEvent()){
            listFragment.canRefresh(findViewById(R.id.swipe_refresh_layout))
        }

    }

    fun setTitleCount(count: String?){
        // A null count shows as 0: null gives "保养提醒待办(0)" and "12" gives "保养提醒待办(12)".
        toolbarConfig.title = "保养提醒待办(${count?:0})"
        toolbarConfig.refresh()
    }

    fun setSearchVisible(visible: Boolean){
        findViewById<View>(R.id.view_search_maintain).visibility =
            if(visible) View.VISIBLE else View.GONE
    }

}
