/*
 * Searches booking orders of the Repair project kind by keyword and shows them in a list, swapping
 * in an empty view when there are none. search() asks SearchInfoVM for the orders, and the
 * observer set up in initView reacts to each LoadState: it shows a progress dialog, fills the
 * adapter, or toasts the error. initArguments and showOrders use requireView(), so they need the
 * fragment's view to exist. The listener given to setListener gets the first child's top offset on
 * every scroll event.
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
import com.brasaza.gaia.search_info.adapter.SearchPersonRepairAdapter
import com.brasaza.gaia.search_info.model.SearchBookingOrderList
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import com.brasaza.gaia.search_info.model.SearchBookingOrderProject
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.CountListenerRegistry
import unnamed.ToastHelper
import unnamed.ViewModelResolver

class SearchPersonTabRepairFragment : BaseFragment(), CountListenerRegistry {
    /**
     * Set only through setListener; while it is null, scroll offsets are computed and dropped.
     */
    var scrollListener: ((Int) -> Unit)? = null
        private set

    private val repairAdapter: SearchPersonRepairAdapter by lazy { SearchPersonRepairAdapter() }
    private val viewModel : SearchInfoVM by lazy { ViewModelResolver.getViewModel(this, SearchInfoVM::class, null, null) as SearchInfoVM }

    override fun setListener(listener: ((Int) -> Unit)?) {
        this.scrollListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_person_tab_repair, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        this.requireView()
                .findViewById<RecyclerView>(R.id.recycler_view)
                .run {
                    adapter = repairAdapter
                }

        repairAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                when (view.id) {
                    R.id.btn_push_detail -> {
                        // The cast expects every adapter item to be a SearchBookingOrderModel;
                        // position indexes the adapter's data list.
                        val model = repairAdapter.data.get(position) as SearchBookingOrderModel
                        val bundle = Bundle()
                        // A null order id is sent to the detail screen as 0.
                        bundle.putInt("KEY_OF_INTENT_ID", model.id ?: 0)
                        val intent = Intent(activity, AppointmentDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE",bundle)
                        activity?.startActivity(intent)
                    }
                }
            }
        })

        // Reports the top offset of the first child to the scroll listener
        this.requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The first attached child's top is 0 at rest and goes negative as it scrolls off,
                // e.g. a row pushed 40px above the top gives -40; an empty list reports 0.
                val result = if (recyclerView.childCount == 0) { 0 } else {
                    recyclerView.getChildAt(0).top
                }
                scrollListener?.invoke(result)
            }
            // This runs on every scroll step, so the listener can be called many times per
            // gesture.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val result = if (recyclerView.childCount == 0) { 0 } else {
                    recyclerView.getChildAt(0).top
                }
                scrollListener?.invoke(result)
            }
        })
    }

    override fun initView() {
        super.initView()
        observe(viewModel.bookingOrderList) { state ->
            when (state) {
                is LoadState.Loading -> {
                    showProgressDialog()
                }
                is LoadState.Loaded -> {
                    dismissProgressDialog()
                    // Loaded data is cast to a nullable SearchBookingOrderList; a null result
                    // shows the empty view.
                    val result = state.data() as SearchBookingOrderList?
                    showOrders(result)
                }
                is LoadState.LoadError -> {
                    dismissProgressDialog()
                    ToastHelper.show(state.exception?.message)
                }
                else -> {}
            }
        }
    }

    private fun showOrders(result : SearchBookingOrderList?){
        // The list is visible only when the result and its list are both non-null and non-empty; a
        // null result makes isNullOrEmpty true, so hideEmpty is false and the empty view shows.
        val hideEmpty = !result?.list.isNullOrEmpty() == true
        this.requireView().findViewById<View>(R.id.view_search_empty).visibility = if (hideEmpty) View.GONE else View.VISIBLE
        this.requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = if (hideEmpty) View.VISIBLE else View.GONE
        // The adapter's data is replaced with the new result, not appended to.
        repairAdapter.setNewData(result?.list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun search(key: String?) {
        // A null or empty key never reaches the view model, but a key of only spaces is still
        // searched.
        if (!key.isNullOrEmpty()) {
            viewModel.getBookingOrderList(key, null, SearchBookingOrderProject.Repair.key)
        }else{
            // Clearing goes straight to the empty view and needs the view to exist, or requireView
            // throws.
            showOrders(null)
        }

    }
}
