/*
 * Shows one customer's details: an info fragment sits above four tabs (vehicles, coupons,
 * maintenance, repairs) in a pager under a collapsing app bar. initData asks the view model for
 * the person by phone when a phone was passed, otherwise by person id. initObserver watches both
 * results, stores the model and passes it to the info fragment and the selected tab; picking a tab
 * later binds that tab from the stored model. Pull-to-refresh, restarting, the vehicle tab's
 * reload callback and the info fragment's retry all call initData again. Refresh is enabled only
 * while the app bar and the selected tab are both near their top.
 */
package com.brasaza.gaia.search_info.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.appbar.AppBarLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.fragment.SearchPersonInfoFragment
import com.brasaza.gaia.search_info.fragment.SearchPersonTabCouponFragment
import com.brasaza.gaia.search_info.fragment.SearchPersonTabMaintainFragment
import com.brasaza.gaia.search_info.fragment.SearchPersonTabRepairFragment
import com.brasaza.gaia.search_info.fragment.SearchPersonTabVehicleFragment
import com.brasaza.gaia.search_info.model.SearchPersonDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_person_detail.*
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.TabHelper
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.TabLayoutUtils.setTabMinWidth
import kotlin.math.abs

class SearchPersonDetailActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_search_person_detail

    /**
     * Taken from the launch bundle; when both keys are set, initData uses the phone and ignores
     * the person id.
     */
    private val phoneLazy by lazy {
        bundle.getString("KEY_OF_PHONE")
    }
    private val personIdLazy by lazy {
        bundle.getString("KEY_OF_PERSON_ID")
    }
    private val infoFragmentLazy by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_person) as SearchPersonInfoFragment
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "客户详情"
            rightTitle = "操作记录"
            // Hands the current customerOrgId to the remark list, which receives null if no detail
            // has loaded yet or the last load was cleared.
            rightClickAction = {
                Bundle().apply {
                    putString("KEY_OF_INTENT_ID", detailModel?.customerOrgId)
                }.let {
                    Intent(this@SearchPersonDetailActivity, SearchPersonRemarkListActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", it)
                    }.let(::startActivity)
                }
            }
            refresh()
        }
        tab_layout.setTabMinWidth(headers.size)
        // The order must match headers, because one tab position indexes headers, fragmentList and
        // tabFragmentOffsetList alike.
        fragmentList = listOf(
                SearchPersonTabVehicleFragment().apply { setReloadCallback { this@SearchPersonDetailActivity.initData() } },
                SearchPersonTabCouponFragment(),
                SearchPersonTabMaintainFragment(),
                SearchPersonTabRepairFragment()
        )
        // One scroll offset per tab, all starting at 0, so refresh is allowed before any tab
        // reports.
        tabFragmentOffsetList = ArrayList<Int>().apply {
            repeat(fragmentList.size) { add(0) }
        }
        fragmentList.forEach {
            // The reported count is stored in the slot of whichever tab is selected when the
            // callback fires, not the slot of the reporting fragment.
            if (it is CountListenerRegistry) it.setListener { count ->
                tabFragmentOffsetList[selectedTabIndex] = count
                updateRefreshEnabled()
            }
        }

        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            this.verticalOffset = verticalOffset
            updateRefreshEnabled()
        })

        view_pager.also { vp ->
            vp.adapter = object : FragmentStateAdapter(this@SearchPersonDetailActivity) {
                override fun getItemCount() = fragmentList.size
                override fun createFragment(position: Int): Fragment = fragmentList[position]
            }
        }.also { vp -> vp.isUserInputEnabled = false }.let {
            tabPagerLazy.setTabs(headers)
            tabPagerLazy.setOnTabSelectedListener { position ->
                selectedTabIndex = position
                bindTabFragment(selectedTabIndex)
            }
        }

        swipe_refresh_layout.setOnRefreshListener {
            initData()
        }

        infoFragmentLazy.setRetryCallback {
            initData()
        }
        AnalyticsTracker.track("workbench_search", "customer_details_page", "view_page")
    }

    /**
     * Reloads whenever the activity comes back to the foreground, for example after returning from
     * the remark list.
     */
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    private var verticalOffset: Int = 0
    private var selectedTabIndex = 0
    private lateinit var fragmentList: List<BaseFragment>
    private lateinit var tabFragmentOffsetList: ArrayList<Int>

    // Pull-to-refresh is only allowed while the app bar and the current tab are near the top
    private fun updateRefreshEnabled() {
        val tabOffset = tabFragmentOffsetList[selectedTabIndex]
        Log.e("app_bar_layout", "$verticalOffset-$tabOffset   ${verticalOffset == 0 && tabOffset == 0}")
        // Both offsets need only be close to zero: an app bar offset of -3 with a tab offset of 8
        // allows refresh, while -6 or 11 blocks it.
        swipe_refresh_layout.isEnabled = abs(verticalOffset) <= 5 && abs(tabOffset) <= 10
    }

    private val viewModelLazy by lazy {
        ViewModelResolver.getViewModel(this, SearchInfoVM::class, null, null)
    }
    private val tabPagerLazy by lazy {
        TabHelper(tab_layout, view_pager)
    }
    private val headers = listOf("车辆信息", "优惠券", "保养记录", "维修记录")
    private var detailModel: SearchPersonDetailModel? = null

    override fun initData() {
        super.initData()
        // Cleared first, so a tab picked while the request runs is bound with null ids until the
        // result arrives.
        detailModel = null
        phoneLazy.let {
            when {
                // A null or empty phone falls back to the person id.
                it.isNullOrEmpty() -> viewModelLazy.getPersonDetail(personIdLazy)
                else -> viewModelLazy.getPersonDetailByPhone(it)
            }
        }
    }

    override fun initObserver() {
        super.initObserver()
        arrayOf(
                viewModelLazy.personDetail,
                viewModelLazy.personDetailByPhone
        ).forEach {
            // Each state is handled by its own when: Loading shows the spinner, Loaded binds the
            // data, and LoadError hides the spinner and toasts the exception message.
            observe(it) { loadState ->
                when (loadState) {
                    is LoadState.Loading -> swipe_refresh_layout.isRefreshing = true
                    else -> {}
                }

                when (loadState) {
                    is LoadState.Loaded -> {
                        showNormal()
                        swipe_refresh_layout.isRefreshing = false
                        // Without a result, a searched phone number is shown as the only contact
                        (loadState.data() as SearchPersonDetailModel?)?.also {
                            bindModel(it)
                        } ?: phoneLazy?.takeIf { it.isNotEmpty() }?.let {
                            bindModel(SearchPersonDetailModel().apply { contacts = mutableListOf(it) })
                        } ?: bindModel(null)
                    }
                    else -> {}
                }

                when (loadState) {
                    is LoadState.LoadError -> {
                        swipe_refresh_layout.isRefreshing = false
                        ToastHelper.show(loadState.exception?.message)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun bindModel(model: SearchPersonDetailModel?) {
        // Stored before the tab is bound, because bindTabFragment reads detailModel rather than
        // taking the model as a parameter.
        detailModel = model
        bindTabFragment(selectedTabIndex)
        infoFragmentLazy.showDetail(model)
    }

    private fun bindTabFragment(position: Int) {
         // Vehicles and coupons are keyed by customerOrgId, maintenance and repairs by
         // registerPhone. Null is passed while there is no model. The call waits until the pager
         // has added the fragment, whose view model and views exist only from then on.
         fragmentList[position].lifecycleScope.launchWhenStarted { when (val fragment = fragmentList[position]) {
            is SearchPersonTabVehicleFragment -> fragment.searchVehicles(detailModel?.customerOrgId)
            is SearchPersonTabCouponFragment -> fragment.searchCoupons(detailModel?.customerOrgId)
            is SearchPersonTabMaintainFragment -> fragment.searchBookings(detailModel?.registerPhone)
            is SearchPersonTabRepairFragment -> fragment.search(detailModel?.registerPhone)
        } }
    }

    companion object
}
