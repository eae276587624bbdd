/*
 * Lists rescue clues for one selected vehicle and opens a clue's detail screen. The host calls
 * onVehicleSelected, which either clears the list or asks SearchInfoVM to load clues by vin. The
 * observer set up in initView shows or dismisses a progress dialog for each load state and passes
 * loaded data to bindClue, which switches between the empty view and the list. A scroll listener
 * reports the first child's top offset to a callback registered through setListener. initArguments
 * and bindClue dereference view!!, so they must run only while the fragment's view exists.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.RescueDetailActivity
import com.brasaza.gaia.rescue.model.RescueClue
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.search_info.adapter.SearchVehicleRescueAdapter
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper
import unnamed.ViewModelResolver

class SearchVehicleTabRescueFragment: BaseFragment(), CountListenerRegistry {

    /**
     * Gets the top pixel offset of the list's first visible child on every scroll and scroll-state
     * change; it can be replaced only through setListener.
     */
    var scrollCallback: ((Int) -> Unit)? = null
        private set
    /**
     * Built once per fragment instance and reused by every bindClue call, so new data replaces old
     * rows rather than creating a new adapter.
     */
    private val adapter: SearchVehicleRescueAdapter by lazy {
        SearchVehicleRescueAdapter()
    }
    private val viewModel: SearchInfoVM by lazy {
        ViewModelResolver.getViewModel(this, SearchInfoVM::class, null, null)
    }

    override fun setListener(callback: ((Int) -> Unit)?) {
        this.scrollCallback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_vehicle_tab_rescue, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Only taps on btn_push_detail react; the item id is nested in a Bundle that is then put
        // into the Intent under "KEY_OF_PARA_BUNDLE".
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.btn_push_detail) {
                // The cast assumes every adapter entry is a RescueClueItem.
                val item = adapter.data[position] as RescueClueItem
                val bundle = Bundle()
                bundle.putString(
                    /* key = */ "BUNDLE_KEY_OF_COLLISION_ID",
                    /* value = */ item.id
                )
                val i = Intent(
                    /* packageContext = */ activity,
                    /* cls = */ RescueDetailActivity::class.java
                )
                i.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                // With activity null, the safe call skips the launch.
                activity?.startActivity(i)
            }
        }

        view!!.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An empty list reports 0; a first child scrolled 40 px above the top reports -40.
                val firstItemOffset = if (recyclerView.childCount == 0) {
                    0
                } else {
                    recyclerView.getChildAt(0).top
                }
                scrollCallback?.invoke(firstItemOffset)
            }

            // Reporting on state changes as well passes the offset again when scrolling settles.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val firstItemOffset = if (recyclerView.childCount == 0) {
                    0
                } else {
                    recyclerView.getChildAt(0).top
                }
                scrollCallback?.invoke(firstItemOffset)
            }
        })
    }

    override fun initView() {
        super.initView()
        observe(viewModel.vehicleRescueList) {
            // Separate checks per state; any other LoadState subtype is ignored.
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                val clue = it.data<RescueClue>()
                bindClue(clue)
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun bindClue(clue: RescueClue?) {
        val list = clue?.pageList?.list
        // A null clue, a null pageList or an empty list all count as empty, which shows
        // view_search_empty and hides the list.
        val isEmpty = list.isNullOrEmpty()
        view!!.findViewById<View>(R.id.view_search_empty).visibility = if (isEmpty) {
            View.VISIBLE
        } else{
            View.GONE
        }
        view!!.findViewById<RecyclerView>(R.id.recycler_view).visibility = if (isEmpty) {
            View.GONE
        } else {
            View.VISIBLE
        }
        adapter.setNewData(list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onVehicleSelected(data: SearchVehicleDetailModel?) {
        // Both vin and vehicleId must be non-empty to load, otherwise the list is shown empty with
        // no request. data!! is reached only when vin is non-empty, which implies data is
        // non-null.
        if (data?.vin.isNullOrEmpty() || data!!.vehicleId.isNullOrEmpty()) {
            bindClue(null)
        } else {
            viewModel.getVehicleRescueList(
                vin = data.vin
            )
        }
    }
}
