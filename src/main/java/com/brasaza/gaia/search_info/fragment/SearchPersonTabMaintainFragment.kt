/*
 * Shows a person's maintenance booking search results and opens a booking's detail screen from its
 * row button. searchBookings either clears the screen for a blank key or asks SearchInfoVM for
 * bookings of the Maintain project. initView observes bookingOrderList to toggle the progress
 * dialog, render the list or show the error message. initArguments needs the created view; it
 * binds the adapter, the row-button click handler, and a scroll listener that reports the first
 * visible child's top offset to the callback from setListener. Unlike the coupon tab, rows are not
 * filtered.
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
import com.brasaza.gaia.search_info.adapter.SearchPersonMaintainAdapter
import com.brasaza.gaia.search_info.model.SearchBookingOrderList
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import com.brasaza.gaia.search_info.model.SearchBookingOrderProject
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SearchPersonTabMaintainFragment : BaseFragment(), CountListenerRegistry {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search_person_tab_maintain, container, false)
    }

    private val viewModel: SearchInfoVM by lazy { ViewModelResolver.getViewModel(this, SearchInfoVM::class, null, null) }

    private val adapter by lazy { SearchPersonMaintainAdapter() }

    /**
     * Null until setListener is called; while null, scroll offsets go nowhere.
     */
    private var listener: ((Int) -> Unit)? = null

    override fun setListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun initArguments() {
        super.initArguments()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.adapter = adapter
        }
        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Only btn_push_detail clicks are handled; clicks on other child views are
                // ignored.
                when(view.id) {
                    R.id.btn_push_detail -> {
                        // Reads from the fragment's own adapter, not the callback parameter, and
                        // casts each item to SearchBookingOrderModel, so the adapter must hold
                        // only that type.
                        val model = this@SearchPersonTabMaintainFragment.adapter.data[position] as SearchBookingOrderModel
                        val bundle = Bundle().also {
                            // A missing id is sent as 0.
                            it.putInt("KEY_OF_INTENT_ID", model.id ?: 0)
                        }
                        val intent = Intent(activity, AppointmentDetailActivity::class.java).also {
                            // The id travels inside a bundle nested under KEY_OF_PARA_BUNDLE, not
                            // as a top-level extra.
                            it.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        }

                        // When the fragment is detached, activity is null and no screen is
                        // started.
                        activity?.startActivity(intent)
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            // Reports the top offset of the first visible child to the listener
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int){
                    super.onScrollStateChanged(recyclerView, newState)
                    // Reports 0 when no children are attached; otherwise the first child's top,
                    // for example -25 after that row moves 25 px past the top edge.
                    val position: Int = recyclerView.childCount.takeIf { 0 != it }?.let { recyclerView.getChildAt(0).top } ?: 0
                    listener?.also {
                        it(position)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int){
                    super.onScrolled(recyclerView, dx, dy)
                    // Fires on every scroll step, so repeated equal offsets are possible.
                    val position: Int = recyclerView.childCount.takeIf { 0 != it }?.let { recyclerView.getChildAt(0).top } ?: 0
                    listener?.also {
                        it(position)
                    }
                }
            })
        }
    }

    override fun initView() {
        super.initView()
        // Each state is tested separately, and states other than these three change nothing.
        observe(viewModel.bookingOrderList) { state ->
            if (state is LoadState.Loading) {
                showProgressDialog()
            }
            if (state is LoadState.Loaded) {
                dismissProgressDialog()
                renderList(state.data<SearchBookingOrderList>())
            }
            if (state is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(state.exception?.message)
            }
        }
    }

    private fun renderList(list: SearchBookingOrderList?) {
        // takeIf turns an empty list into null, so a null result and an empty result both show the
        // empty view.
        val action = list?.list?.takeIf {
            it.isNotEmpty()
        }
        requireView().findViewById<View>(R.id.view_search_empty).also {
            it.visibility = if (action.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.visibility = if (action.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // The adapter receives the raw list, so an empty result reaches it as an empty list rather
        // than null.
        adapter.setNewData(list?.list)
    }

    fun searchBookings(key: String?) {
        // A blank key skips the request and shows the empty view through renderList(null).
        if (key.isNullOrEmpty()) {
            renderList(null)
        }
        else {
            // The Maintain project key limits the query to maintenance bookings; the second
            // argument is passed as null.
            viewModel.getBookingOrderList(key, null, SearchBookingOrderProject.Maintain.key)
        }
    }
}
