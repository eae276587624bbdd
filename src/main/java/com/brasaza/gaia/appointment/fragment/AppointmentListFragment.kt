/*
 * Shows a paged, pull-to-refresh list of appointments filtered by a state code, a today flag or a
 * search key, and opens a detail screen when an item is tapped. newInstance stores the filters in
 * arguments, which are read lazily. loadData records whether the request is for the next page and
 * hands the filters to the view model. The loadState observer in initView uses that flag to choose
 * between replacing and appending rows, driving the refresh spinner and reporting the total count.
 * A search-mode instance loads nothing until applySearchKey receives a non-empty key.
 */
package com.brasaza.gaia.appointment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.appointment.adapter.AppointListAdapter
import com.brasaza.gaia.appointment.model.AppointList
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.viewmodel.AppointmentListVM
import com.brasaza.gaia.core.net.LoadState
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.FirstItemTopOffsetDecoration
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.ToastHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class AppointmentListFragment: BaseFragment() {

    /**
     * The containsKey check keeps a missing key from being read as 0, which getInt returns by
     * default.
     */
    private val stateCode by lazy {
        // stateCode is null when no arguments were set or the key is missing.
        arguments?.takeIf { it.containsKey("KEY_OF_STATE") }?.getInt("KEY_OF_STATE")
    }

    private val todayListFlag by lazy {
        arguments?.getBoolean("KEY_OF_IS_TODAY_LIST") ?: false
    }

    private val searchFlag by lazy {
        arguments?.getBoolean("KEY_OF_IS_SEARCH") ?: false
    }

    /**
     * Called with the total count after first-page loads only, with 0 when the result is null.
     */
    var allCountListener: ((allCount: Int) -> Unit)? = null

    companion object {

        /**
         * The state is written only when non-null, so stateCode stays null for an unfiltered list;
         * both flags are always written.
         */
        fun newInstance(state: AppointState? = null, todayList: Boolean = false, searchFlag: Boolean = false): AppointmentListFragment {
            val fragment = AppointmentListFragment()
            val bundle = Bundle()
            if(state != null) {
                bundle.putInt("KEY_OF_STATE", state.code)
            }
            bundle.putBoolean("KEY_OF_IS_TODAY_LIST", todayList)
            bundle.putBoolean("KEY_OF_IS_SEARCH", searchFlag)
            fragment.arguments = bundle
            return fragment
        }

    }

    private val viewModel by viewModel<AppointmentListVM>()

    /**
     * todayMode is set once, from the arguments, on the adapter's first use.
     */
    private val adapter by lazy {
        AppointListAdapter().apply {
            todayMode = todayListFlag
        }
    }

    // true while the current request loads the next page
    private var isLoadingMore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_appoint_list, container, false)
    }

    override fun initArguments() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adp: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                val bundle = Bundle()
                // A row with a null id opens the detail screen with id 0.
                bundle.putInt("KEY_OF_INTENT_ID", adapter.data[position].id ?: 0)
                val intent = Intent(activity, AppointmentDetailActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                activity?.startActivity(intent)
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            // In search mode with no key, the refresh is cancelled so the spinner stops and no
            // request without a search key is sent.
            if(searchFlag && searchKey.isNullOrEmpty()) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                return@setOnRefreshListener
            }
            loadData(false)
        }
        // Load-more starts off and is switched on only after a loaded page reports hasNext.
        adapter.setEnableLoadMore(false)
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                loadData(true)
            }
        }, requireView().findViewById<RecyclerView>(R.id.recycler_view))

        // Retry reloads from the first page.
        adapter.setRetryCallback {
            loadData(false)
        }
    }

    override fun initData() {
        // Search instances wait for applySearchKey instead of loading on start.
        if(searchFlag) return
        loadData(false)
    }

    private var searchKey: String? = null
    /**
     * The key is kept in searchKey so later refreshes and next-page loads reuse it.
     */
    fun applySearchKey(searchKey: String) {
        this@AppointmentListFragment.searchKey = searchKey
        if(searchKey.isEmpty()) {
            // An empty key clears the list without sending a request.
            adapter.setNewData(null as List<AppointList>?)
            return
        }
        loadData(false)
    }

    private fun loadData(isLoadMore: Boolean) {
        isLoadingMore = isLoadMore
        // Search results ignore the state filter.
        val state = if(searchFlag) null else stateCode
        viewModel.getList(state, searchKey, todayListFlag, isLoadMore)
    }

    override fun initView() {
        super.initView()

        // Both outside refresh events reload the first page.
        observeSinceCreated(SearchEventSource.refreshEvent()) {
            loadData(false)
        }

        observeSinceCreated(LongLiveDataHolder.bookingListRefresh) {
            loadData(false)
        }

        // For example, a first page with hasNext true replaces the rows, reports allCount and
        // turns load-more on; a following page with hasNext false is appended, then loadMoreEnd is
        // called and load-more is turned off.
        observe(viewModel.loadState) {
            if(it is LoadState.Loading) {
                // Next-page loads leave the spinner alone.
                if(!isLoadingMore) requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
            }
            if(it is LoadState.Loaded) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                val result = it.data() as AppointmentListVM.AppointListResult?
                if(!isLoadingMore) {
                    allCountListener?.invoke(result?.allCount ?: 0)
                }
                val pageList = result?.pageList
                if(isLoadingMore) {
                    // append the next page
                    adapter.addData((pageList?.list ?: arrayListOf()) as Collection<AppointList>)
                }else {
                    adapter.setNewData(pageList?.list as List<AppointList>?)
                }
                if(!isLoadingMore) {
                    // The empty view is considered only after a first-page load, so an empty next
                    // page keeps the rows already shown.
                    if (adapter.data.isEmpty()) adapter.showEmpty()
                }
                if(pageList?.hasNext == true) {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                } else {
                    adapter.loadMoreEnd()
                    adapter.setEnableLoadMore(false)
                }
            }
            if(it is LoadState.LoadError) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                // The error view is shown only when a first-page load fails; a failed next page
                // keeps the existing rows and only fails the load-more footer.
                if(!isLoadingMore) adapter.showError(it.code)
                ToastHelper.show(it.exception?.message)
                adapter.loadMoreFail()
                adapter.setEnableLoadMore(false)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
