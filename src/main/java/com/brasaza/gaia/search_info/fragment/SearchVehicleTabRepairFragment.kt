/*
 * Lists the repair booking orders found for a searched vehicle and opens the appointment detail
 * screen from a row's detail button. searchVehicle asks SearchInfoVM for orders tagged with the
 * Repair project. The observer set up in initView turns each load state into a progress dialog, an
 * error toast, or a refreshed list with its empty view. As the list scrolls, the top offset of its
 * first visible row goes to whatever listener setListener stored. Views are found through
 * requireView, so these setup methods need the inflated layout.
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
import com.brasaza.gaia.search_info.adapter.SearchVehicleRepairAdapter
import com.brasaza.gaia.search_info.model.SearchBookingOrderList
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import com.brasaza.gaia.search_info.model.SearchBookingOrderProject
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper

class SearchVehicleTabRepairFragment : BaseFragment(), CountListenerRegistry {
    /**
     * Holds the scroll callback; it is set only through setListener, and a null value means
     * offsets are dropped.
     */
    var scrollListener: ((Int) -> Unit)? = null
        private set
    /**
     * Built on first access and shared by the RecyclerView, the click handler and updateList.
     */
    private val adapter by lazy { SearchVehicleRepairAdapter() }
    private val viewModel: SearchInfoVM by viewModel()

    override fun setListener(listener: ((Int) -> Unit)?) {
        this.scrollListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_search_vehicle_tab_repair, container, false)

    override fun initArguments() {
        super.initArguments()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.btn_push_detail) {
                // Each row must be a SearchBookingOrderModel, or this cast fails.
                val bookingOrderModel = adapter.data[position] as SearchBookingOrderModel
                val paraBundle = Bundle().run {
                    // A null order id becomes 0 in the bundle.
                    putInt("KEY_OF_INTENT_ID", bookingOrderModel.id ?: 0)
                    this
                }
                val intent = Intent(activity, AppointmentDetailActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", paraBundle)
                // No screen opens when the fragment has no activity.
                activity?.startActivity(intent)
            }
        }
        // Reports the top offset of the first visible child to the listener
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A first row scrolled 12 pixels above the list's top gives y = -12; with no
                // children, y is 0.
                val y = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                // Both callbacks report, so the listener is told during scrolling and again when
                // the state changes.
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
            // Each state is checked separately; Loaded and LoadError both close the dialog that
            // Loading opened.
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // A null payload reaches updateList and shows the empty view.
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
        // Missing result, missing list and zero items all count as empty, and the empty view and
        // the list swap visibility.
        val empty = list?.list.isNullOrEmpty()
        requireView().findViewById<View>(R.id.view_search_empty).visibility =
            if (empty) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
            if (empty) View.GONE else View.VISIBLE
        adapter.setNewData(list?.list)
    }

    fun searchVehicle(vehicleDetailModel: SearchVehicleDetailModel?) {
        // The vehicle needs a non-empty vin and vehicleId, yet the request carries only the vin, a
        // null first argument and the Repair key.
        if (!vehicleDetailModel?.vin.isNullOrEmpty() && !vehicleDetailModel?.vehicleId.isNullOrEmpty()) {
            viewModel.getBookingOrderList(
                null, vehicleDetailModel?.vin, SearchBookingOrderProject.Repair.key
            )
            return
        }
        // Without a usable vehicle, the list is cleared and the empty view shown, with no request
        // made.
        updateList(null)
    }
}
