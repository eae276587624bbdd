/*
 * Shows a paged list of omit clues for one type and an optional keyword, with the data held by
 * RescueOmitListVM. Every full reload (first load, pull-to-refresh, retry, keyword change, the
 * omitListRefresh counter and the search refresh event) calls getRescueOmitList with the current
 * type and keyword. Scrolling to the end calls getMoreRescueOmitList instead. The list state
 * replaces the adapter data and drives the spinner, while the more state appends pages. Each
 * loaded page also sends audit, reject and result counts to the host when it is a
 * RescueOmitReportListActivity.
 */
package com.brasaza.gaia.rescue.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.RescueOmitDetailActivity
import com.brasaza.gaia.rescue.RescueOmitReportListActivity
import com.brasaza.gaia.rescue.adapter.RescueOmitListAdapter
import com.brasaza.gaia.rescue.model.RescueClueOmit
import com.brasaza.gaia.rescue.viewmodel.RescueOmitListVM
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.CounterHolder
import unnamed.FirstItemTopOffsetDecoration
import unnamed.SearchEventSource
import unnamed.ToastHelper
import unnamed.getViewModel
import unnamed.StringUtils.valueOrFallback

/**
 * When isLazy is true, initData skips the first request, so the list stays empty until setKeyword,
 * a refresh or an event starts a load.
 */
class RescueOmitFragment (val type : String? = null, private val isLazy : Boolean = false) : BaseFragment() {

    /**
     * Null until setKeyword runs, and passed to every reload and load-more request.
     */
    private var keyword : String? = null
    private val adapter by lazy { RescueOmitListAdapter() }
    val viewModel: RescueOmitListVM by lazy {
        getViewModel(
            RescueOmitListVM::class, null, null
        )
    }

    // The refresh layout belongs to the hosting list activity, if any
    private val swipeLayout: SwipeRefreshLayout?
        get() = (activity as? RescueOmitReportListActivity)?.getSwipeLayout()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rescue_omit, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        // requireView() throws if there is no view yet, so this setup must run after onCreateView
        // has inflated the layout.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(10f)))
        recyclerView.adapter = adapter

        adapter.setOnItemClickListener(object: BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The listener's own adapter parameter shadows the field, which is why the
                // qualified reference is used; a null item sends a null id.
                val item = this@RescueOmitFragment.adapter.getItem(position)
                val clueId = item?.id
                val bundle = Bundle().apply {
                    putString("BUNDLE_KEY_OF_OMIT_ID", clueId)
                }
                // The id is nested in a Bundle under KEY_OF_PARA_BUNDLE rather than put directly
                // on the intent, so the detail screen has to unwrap both keys.
                activity?.startActivity(Intent(activity, RescueOmitDetailActivity::class.java).putExtra(
                    "KEY_OF_PARA_BUNDLE",bundle))
            }
        })

        adapter.setRetryCallback {
            viewModel.getRescueOmitList(type,keyword)
        }
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                viewModel.getMoreRescueOmitList(type,keyword)
            }
        },recyclerView)

        (activity as? RescueOmitReportListActivity)?.addRefreshListener {
            // This listener is registered only under RescueOmitReportListActivity, so in any other
            // host pull-to-refresh never reaches this fragment.
            viewModel.getRescueOmitList(type,keyword)
        }
    }

    override fun initView() {
        super.initView()

        observeSinceCreated(CounterHolder.omitListRefresh) {
            viewModel.getRescueOmitList(type,keyword)
        }

        observe(viewModel.getListState()) { result ->
            if (result is LoadState.Loading) {
                // Only the list state turns the spinner on; a load-more request shows none.
                swipeLayout?.setRefreshing(true)
            }

            if (result is LoadState.Loaded) {
                // Missing stat fields fall back to 0, so the host counters are reset rather than
                // left at their old values.
                val data = result.data() as RescueClueOmit?
                (activity as? RescueOmitReportListActivity)?.showAuditCount(data?.statData?.toAuditCount ?: 0)
                (activity as? RescueOmitReportListActivity)?.showRejectCount(data?.statData?.rejectedCount ?: 0)
                (activity as? RescueOmitReportListActivity)?.showResultCount(data?.statData?.evaluationCount ?: 0)

                adapter.setNewData(data?.pageList?.list)
                swipeLayout?.setRefreshing(false)
                adapter.showEmpty()
                // A null payload stops paging; otherwise paging continues only when hasNext is
                // exactly true, so a null hasNext is treated as the last page.
                if (data != null) {
                    adapter.setHasMore(data.pageList?.hasNext == true)
                } else {
                    adapter.setHasMore(false)
                }
            }

            if (result is LoadState.LoadError) {
                swipeLayout?.setRefreshing(false)
                adapter.showError(result.code)
                // Uses the exception message when valueOrFallback accepts it, and otherwise a
                // fixed failure text.
                ToastHelper.show(result.exception?.message.valueOrFallback("获取列表数据失败"))
            }
        }

        observe(viewModel.getMoreState()) { result ->
            if (result is LoadState.Loaded) {
                val data = result.data() as RescueClueOmit?
                (activity as? RescueOmitReportListActivity)?.showAuditCount(data?.statData?.toAuditCount ?: 0)
                (activity as? RescueOmitReportListActivity)?.showRejectCount(data?.statData?.rejectedCount ?: 0)
                (activity as? RescueOmitReportListActivity)?.showResultCount(data?.statData?.evaluationCount ?: 0)
                
                val list = data?.pageList?.list

                // Null or empty pages are not appended, but the hasMore flags below are still
                // updated.
                if (list != null && list.isNotEmpty()) {
                    adapter.addData(list)
                }

                // When data is null, neither branch runs, so the load-more footer is not completed
                // here.
                if (data != null) {
                    if (data.pageList?.hasNext == true) {
                        adapter.loadMoreComplete()
                        adapter.setHasMore(true)
                    } else {
                        // On the last page, load-more stays enabled while setHasMore(false) marks
                        // that no further pages exist.
                        adapter.setEnableLoadMore(true)
                        adapter.setHasMore(false)
                    }
                }
            }

            // A failed page keeps the items already loaded and sets hasMore back to true, so the
            // next scroll to the end retries the request.
            if (result is LoadState.LoadError) {
                adapter.loadMoreComplete()
                adapter.setHasMore(true)
            }
        }

        observeSinceCreated(SearchEventSource.refreshEvent()){
            viewModel.getRescueOmitList(type,keyword)
        }

    }

    override fun initData() {
        super.initData()
        if (!isLazy) {
            viewModel.getRescueOmitList(type,keyword)
        }

    }

    /**
     * Stores the keyword before reloading so that later refreshes and load-more calls reuse it.
     */
    fun setKeyword(keyword: String?){
        this.keyword = keyword
        viewModel.getRescueOmitList(type,keyword)
    }

}
