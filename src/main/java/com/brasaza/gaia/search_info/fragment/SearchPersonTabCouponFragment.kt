/*
 * Shows a person's coupon search results. searchCoupons either clears the screen for a blank key
 * or asks SearchInfoVM to load coupons. initView observes personCouponList: it shows a progress
 * dialog while loading, renders the data when loaded, and shows a toast on error. renderList keeps
 * only entries that have a coupon type and switches between the empty view and the list.
 * initArguments calls requireView, so it must run after onCreateView; it attaches the adapter and
 * a scroll listener that sends the first visible child's top offset to the callback given through
 * setListener.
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
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper
import unnamed.ViewModelResolver

class SearchPersonTabCouponFragment : BaseFragment(), CountListenerRegistry {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search_person_tab_coupon, container, false)
    }

    /**
     * Resolved on first access, so the view model is not requested until initView or searchCoupons
     * touches it.
     */
    private val viewModel: SearchInfoVM by lazy { ViewModelResolver.getViewModel(this, SearchInfoVM::class, null, null) }

    private val adapter by lazy { SearchPersonCouponAdapter() }

    /**
     * Stays null until setListener is called, and scroll offsets are dropped while it is null.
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
        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            // Reports the top offset of the first visible child to the listener
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int){
                    super.onScrollStateChanged(recyclerView, newState)
                    // With no attached children the offset falls back to 0; otherwise it is the
                    // first child's top, for example -40 when that row has scrolled 40 px above
                    // the list's top edge.
                    val position: Int = recyclerView.childCount.takeIf { 0 != it }?.let { recyclerView.getChildAt(0).top } ?: 0
                    listener?.also {
                        it(position)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int){
                    super.onScrolled(recyclerView, dx, dy)
                    // Runs on every scroll step, so the listener can receive the same offset many
                    // times in a row.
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
        // The three states are checked on their own, so any other state leaves the screen
        // unchanged.
        observe(viewModel.personCouponList) { state ->
            if (state is LoadState.Loading) {
                showProgressDialog()
            }
            if (state is LoadState.Loaded) {
                dismissProgressDialog()
                renderList(state.data<SearchCouponList>())
            }
            if (state is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(state.exception?.message)
            }
        }
    }

    private fun renderList(list: SearchCouponList?) {
        val action = list?.list
            ?.let {
                // Entries with a null couponType are removed before the visibility check, so a
                // result made up only of such entries shows the empty view.
                it.filter { search -> null != search.couponType }
            }
        requireView().findViewById<View>(R.id.view_search_empty).also {
            it.visibility = if (action.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.visibility = if (action.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // The adapter gets the filtered list, or null when no list arrived.
        adapter.setNewData(action)
    }

    fun searchCoupons(key: String?) {
        // A null or empty key sends no request and clears the screen through renderList(null),
        // which shows the empty view.
        if (key.isNullOrEmpty()) {
            renderList(null)
        }
        else {
            viewModel.getPersonCouponList(key, null)
        }
    }
}
