/*
 * Shows the coupons for one vehicle in a list, with an empty view when there are none. A caller
 * passes a vehicle model to loadVehicleCoupons, which either clears the list at once or asks
 * SearchInfoVM to fetch coupons by VIN. The personCouponList observer then shows a progress
 * dialog, fills the list, or toasts the error. While the list scrolls, the registered listener is
 * told the first child's top offset. Both paths touch requireView, so they need the fragment's
 * view to exist.
 */
package com.brasaza.gaia.search_info.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchPersonCouponAdapter
import com.brasaza.gaia.search_info.model.SearchCouponList
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper

/**
 * 车辆信息 - 优惠券
 */
class SearchVehicleTabCouponFragment : BaseFragment() , CountListenerRegistry {
    private val adapter: SearchPersonCouponAdapter by lazy { SearchPersonCouponAdapter() }
    private val viewModel: SearchInfoVM by viewModel()
    /**
     * Only setListener can change this.
     */
    var scrollListener: ((Int) -> Unit)? = null
        private set

    override fun setListener(listener: ((Int) -> Unit)?) {
        scrollListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search_vehicle_tab_coupon,container,false)
    }

    override fun initArguments() {
        super.initArguments()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Zero when no rows are attached; otherwise the first attached child's top
                // relative to the list, e.g. -40 once it has scrolled 40 px past the top.
                val topY = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                scrollListener?.invoke(topY)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val topY = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                scrollListener?.invoke(topY)
            }
        })
    }

    override fun initView() {
        super.initView()
        // The result of getPersonCouponList arrives here, not in loadVehicleCoupons.
        observe(viewModel.personCouponList) { loadState ->
            if (loadState is LoadState.Loading)
                showProgressDialog()
            if (loadState is LoadState.Loaded) {
                dismissProgressDialog()
                updateCouponList(loadState.data())
            }
            if (loadState is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(loadState.exception?.message)
            }
        }
    }

    /**
     * 按车辆加载优惠券
     */
    fun loadVehicleCoupons(model: SearchVehicleDetailModel?) {
        val vin = model?.vin
        // A null model, or an empty vin or vehicleId, skips the request and shows the empty view
        // directly; vehicleId is only checked, not sent.
        if (vin.isNullOrEmpty() || model?.vehicleId.isNullOrEmpty()) {
            updateCouponList(null)
        } else {
            viewModel.getPersonCouponList(null, vin)
        }
    }

    /**
     * 更新优惠券
     */
    private fun updateCouponList(couponList: SearchCouponList?) {
        // Coupons with a null couponType are dropped, so 3 items with 1 null type show 2 rows; if
        // all are dropped the empty view shows.
        val list = couponList?.list?.filter { it.couponType != null }
        val showEmptyView = list.isNullOrEmpty()
        // The empty view and the list are always toggled opposite to each other.
        requireView().findViewById<View>(R.id.view_search_empty).visibility = if (showEmptyView) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = if (showEmptyView) View.GONE else View.VISIBLE
        adapter.setNewData(list)
    }
}
