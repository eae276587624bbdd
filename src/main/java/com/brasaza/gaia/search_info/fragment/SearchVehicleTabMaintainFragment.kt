/*
 * Shows the maintenance booking orders of one searched vehicle in a list and opens the appointment
 * detail screen when a row's detail button is tapped. A caller passes a vehicle to searchVehicle,
 * which asks SearchInfoVM for orders of the Maintain project. initView observes the resulting load
 * state: it shows a progress dialog while loading, a toast on error, and the list or an empty view
 * once loaded. The list's scroll position is pushed to the listener stored through setListener.
 * initArguments and initView look up views with requireView, so the layout must already be
 * inflated when they run.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchVehicleMaintainAdapter
import com.brasaza.gaia.search_info.model.SearchBookingOrderList
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import com.brasaza.gaia.search_info.model.SearchBookingOrderProject
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper

class SearchVehicleTabMaintainFragment : BaseFragment(), CountListenerRegistry {
    /**
     * Receives the first row's top offset in pixels; only setListener can replace it, and while it
     * is null no offset is reported.
     */
    var scrollListener: ((Int) -> Unit)? = null
        private set
    /**
     * Created lazily on first use, and this one instance backs the RecyclerView, the click handler
     * and updateList.
     */
    private val adapter by lazy { SearchVehicleMaintainAdapter() }
    private val viewModel: SearchInfoVM by viewModel()

    override fun setListener(listener: ((Int) -> Unit)?) {
        this.scrollListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_search_vehicle_tab_maintain, container, false)

    override fun initArguments() {
        super.initArguments()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.btn_push_detail) {
                // The cast requires every row in the adapter to be a SearchBookingOrderModel.
                val bookingOrderModel = adapter.data[position] as SearchBookingOrderModel
                val paraBundle = Bundle().run {
                    // An order without an id is sent as 0.
                    putInt("KEY_OF_INTENT_ID", bookingOrderModel.id ?: 0)
                    this
                }
                val intent = Intent(activity, AppointmentDetailActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", paraBundle)
                // If the fragment is detached, activity is null and no screen is started.
                activity?.startActivity(intent)
            }
        }
        // Reports the top offset of the first visible child to the listener
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // If the list has moved 30 pixels into its first visible row, that row's top is
                // -30, so y is -30; an empty list reports 0.
                val y = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                // The same offset is sent on both state changes and each scroll step, so the
                // listener sees moving and settled positions.
                scrollListener?.invoke(y)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val y = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                scrollListener?.invoke(y)
            }
        })
    }

    override fun initView() {
        super.initView()

        observe(viewModel.bookingOrderList) {
            // Loading shows the dialog, and both Loaded and LoadError dismiss it.
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // A null Loaded result is treated by updateList as an empty list.
                val data = it.data() as SearchBookingOrderList?
                updateList(data)
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                val exception = it.exception
                ToastHelper.show(exception?.message)
            }
        }
    }

    private fun updateList(list: SearchBookingOrderList?) {
        // True when the result, its list or the list's items are missing; the empty view and the
        // list are then switched so only one is visible.
        val empty = list?.list.isNullOrEmpty()
        requireView().findViewById<View>(R.id.view_search_empty).visibility =
            if (empty) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
            if (empty) View.GONE else View.VISIBLE
        adapter.setNewData(list?.list)
    }

    fun searchVehicle(vehicleDetailModel: SearchVehicleDetailModel?) {
        // Both vin and vehicleId must be non-empty, although only vin is sent, with a null first
        // argument and the Maintain key selecting the project.
        if (!vehicleDetailModel?.vin.isNullOrEmpty() && !vehicleDetailModel?.vehicleId.isNullOrEmpty()) {
            viewModel.getBookingOrderList(
                null, vehicleDetailModel?.vin, SearchBookingOrderProject.Maintain.key
            )
            return
        }
        // A missing vehicle or identifier clears the list and shows the empty view without any
        // request.
        updateList(null)
    }
}
