/*
 * Shows one vehicle's details in a header fragment above six tab fragments. The vehicle is fetched
 * through SearchInfoVM, either by vin or, when vin is empty, by vehicleId and orgId. Two LiveData
 * streams from the view model share one observer, which stores the result in vehicleModel, pushes
 * it to the header and then to the selected tab. Pull-to-refresh and onRestart both re-run
 * initData. The swipe layout is enabled only while the app bar and the selected tab's reported
 * scroll offset are both near zero.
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
import com.brasaza.gaia.search_info.fragment.SearchVehicleInfoFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabBasicInfoFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabCouponFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabKlcServerFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabMaintainFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabRepairFragment
import com.brasaza.gaia.search_info.fragment.SearchVehicleTabRescueFragment
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_vehicle_detail.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.TabHelper
import unnamed.ToastHelper
import unnamed.TabLayoutUtils.setTabMinWidth
import kotlin.math.absoluteValue

class SearchVehicleDetailActivity : BaseActivity() {

    companion object {}
    override val layoutId = R.layout.activity_search_vehicle_detail

    // params
    private val vin by lazy { bundle.getString("KEY_OF_VIN") }
    /**
     * Used only when vin is null or empty.
     */
    private val vehicleId by lazy { bundle.getString("KEY_OF_VEHICLE_ID") }
    private val orgId by lazy { bundle.getString("KEY_OF_VEHICLE_ORG_ID") }

    // fragment
    private var selectedTabIndex = 0
    /**
     * One scroll offset per tab, indexed like fragmentList and titles; it starts as all zeros so
     * refresh is allowed before any tab reports.
     */
    private lateinit var tabFragmentOffsetList: ArrayList<Int>
    private lateinit var fragmentList: List<BaseFragment>
    private var offsetY = 0
    /**
     * Set from the basic-info tab's load callback; when true, an empty load result closes the
     * activity instead of showing an empty vehicle.
     */
    private var finishIfEmpty = false

    // data
    private var vehicleModel: SearchVehicleDetailModel? = null

    // ---- view ----
    private val vehicleFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_vehicle) as SearchVehicleInfoFragment
    }

    private val viewModel: SearchInfoVM by lazy { getViewModel() }

    // view - tab
    private val tabHelper: TabHelper by lazy {
        TabHelper(tab_layout, view_pager)
    }
    private val titles = listOf(
        "基本信息",
        "安驰服务",
        "优惠券",
        "碰撞记录",
        "保养记录",
        "维修记录",
    )

    // ---- life cycle ----
    override fun initView() {
        super.initView()

        // tool bar
        toolbarConfig.apply {
            title = "车辆详情"
            rightTitle = "操作记录"
            // Passes cusVclOrgId, which is null while no vehicle model has been loaded.
            rightClickAction = {
                val bundle = Bundle().also {
                    it.putString("KEY_OF_INTENT_ID", vehicleModel?.cusVclOrgId)
                }
                val intent = Intent(this@SearchVehicleDetailActivity, SearchVehicleRemarkListActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                startActivity(intent)
            }
            refresh()
        }

        // tab
        tab_layout.setTabMinWidth(titles.size)

        // The order must match titles, because the same tab index selects both the title and the
        // fragment.
        fragmentList = arrayListOf<BaseFragment>().apply {
            add(SearchVehicleTabBasicInfoFragment().apply {
                // The callback copies its success flag into finishIfEmpty and then reloads the
                // whole vehicle.
                setLoadCallback { success ->
                    finishIfEmpty = success
                    this@SearchVehicleDetailActivity.initData()
                }
            })
            add(SearchVehicleTabKlcServerFragment())
            add(SearchVehicleTabCouponFragment())
            add(SearchVehicleTabRescueFragment())
            add(SearchVehicleTabMaintainFragment())
            add(SearchVehicleTabRepairFragment())
        }
        // Fills one zero per fragment, six in all.
        tabFragmentOffsetList = arrayListOf<Int>().also {
            repeat(fragmentList.size) { _ ->
                it += 0
            }
        }
        fragmentList.forEach {
            if (it is CountListenerRegistry) {
                it.setListener {
                    // The offset is stored under selectedTabIndex, whichever fragment sent it.
                    tabFragmentOffsetList.set(selectedTabIndex, it)
                    updateRefreshEnabled()
                }
            }
        }

        // app bar layout
        app_bar_layout.apply {
            // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
            // collapses.
            addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                offsetY = verticalOffset
                updateRefreshEnabled()
            })
        }

        view_pager.apply {
            adapter = object : FragmentStateAdapter(this@SearchVehicleDetailActivity) {
                override fun getItemCount(): Int {
                    return fragmentList.size
                }

                // Returns the instances held in fragmentList, so loadTabData can call methods on
                // the pages the pager shows.
                override fun createFragment(position: Int): Fragment {
                    return fragmentList[position]
                }
            }
        }

        view_pager.also {
            // Swiping is off, so pages change only through tab selection.
            it.isUserInputEnabled = false
        }

        tabHelper.also {
            it.setTabs(titles)
            it.setOnTabSelectedListener {
                // Saved before loading because loadTabData and the offset listener both read
                // selectedTabIndex.
                selectedTabIndex = it

                loadTabData(selectedTabIndex)
            }
        }

        // refresh
        swipe_refresh_layout.setOnRefreshListener {
            initData()
        }
        AnalyticsTracker.track("workbench_search", "vehicle_details_page", "view_page")
    }

    /**
     * Reloads whenever the activity becomes visible again, for example after returning from the
     * remark list.
     */
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    // ---- data ----
    override fun initData() {
        super.initData()

        vehicleModel = null

        // A non-empty vin takes priority over the vehicleId and orgId pair.
        if (vin.isNullOrEmpty()) {
            viewModel.getVehicleDetail(vehicleId, orgId)
        } else {
            viewModel.getVehicleDetail(vin)
        }
    }

    override fun initObserver() {
        super.initObserver()

        arrayOf(
            viewModel.refreshVehicleDetail,
            viewModel.vehicleDetail,
        ).forEach {
            // Loading turns the spinner on, and both Loaded and LoadError turn it off.
            observe(it) {
                if (it is LoadState.Loading) {
                    swipe_refresh_layout.isRefreshing = true
                }
                if (it is LoadState.Loaded) {
                    showNormal()

                    swipe_refresh_layout.isRefreshing = false

                    val model = it.data<SearchVehicleDetailModel>()

                    // Example: if the basic tab reported success and the reload returns null, the
                    // activity finishes.
                    if (finishIfEmpty && model == null) {
                        finish()
                    } else {
                        // With a null result but a known vin, a new model holding only that vin is
                        // shown instead of null.
                        if (model == null) {
                            if (!vin.isNullOrEmpty()) {
                                showVehicle(SearchVehicleDetailModel().also { it.vin = vin })
                            } else {
                                showVehicle(model)
                            }
                        } else {
                            showVehicle(model)
                        }
                    }
                }
                if (it is LoadState.LoadError) {
                    swipe_refresh_layout.isRefreshing = false
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
    }

    /**
     * The model is stored first, so the selected tab and the header both receive the same value.
     */
    private fun showVehicle(model: SearchVehicleDetailModel?) {
        vehicleModel = model

        loadTabData(selectedTabIndex)

        vehicleFragment.showVehicle(this.vehicleModel)
    }

    // pull-to-refresh only while both the app bar and the current tab are near the top
    private fun updateRefreshEnabled() {
        val tabFragmentOffsetY = tabFragmentOffsetList[selectedTabIndex]
        Log.e("app_bar_layout", "$offsetY-$tabFragmentOffsetY   ${offsetY == 0 && tabFragmentOffsetY == 0}")
        // Example: with an app bar offset of -3 and a tab offset of 8, refresh is enabled; an app
        // bar offset of -6 disables it.
        swipe_refresh_layout.isEnabled = offsetY.absoluteValue <= 5 && tabFragmentOffsetY.absoluteValue <= 10
    }

    private fun loadTabData(selectTabIndex: Int) {
        // The call waits until the pager has added the fragment, whose view model and views exist
        // only from then on.
        fragmentList[selectTabIndex].apply { lifecycleScope.launchWhenStarted { this@apply.apply {
            // Each tab type has its own entry method, and all of them receive the current
            // vehicleModel, which may be null.
            when (this) {
                is SearchVehicleTabBasicInfoFragment -> loadVehicle(vehicleModel)
                is SearchVehicleTabKlcServerFragment -> showVehicleDetail(vehicleModel)
                is SearchVehicleTabCouponFragment -> loadVehicleCoupons(vehicleModel)
                is SearchVehicleTabRescueFragment -> onVehicleSelected(vehicleModel)
                is SearchVehicleTabMaintainFragment -> searchVehicle(vehicleModel)
                is SearchVehicleTabRepairFragment -> searchVehicle(vehicleModel)
            }
        } } }
    }
}
