/*
 * Shows a paged list of maintenance records in a RecyclerView, with a count header,
 * pull-to-refresh, load-more and tap-through to a detail screen. First pages come from
 * viewModel.getMaintainList and are published on listState, which replaces the adapter data.
 * Further pages come from getMoreMaintainList on moreListState and are appended. The searching
 * flag and keyword are shared by initial load, retry, refresh and load-more, so whatever search
 * set last shapes every later request.
 */
package com.brasaza.gaia.maintain.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.maintain.AppointmentMaintainActivity
import com.brasaza.gaia.maintain.MaintainDetailActivity
import com.brasaza.gaia.maintain.adapter.MaintainListAdapter
import com.brasaza.gaia.maintain.model.MaintainListModel
import com.brasaza.gaia.maintain.model.MaintainListResult
import com.brasaza.gaia.maintain.viewmodel.MaintainListVM
import kotlinx.android.synthetic.main.fragment_maintain_list.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.ListDividerDecoration
import unnamed.ToastHelper

/**
 * type is sent with every list request and picks the header label, isLazy skips the load in
 * initData, and showLabel is passed to the adapter and sets the divider padding.
 */
class MaintainListFragment(
    val type: String = "0",
    private val isLazy: Boolean = false,
    val isAppoint: Boolean = false,
    private val isShowCount: Boolean = true,
    val showLabel: Boolean = false
) : BaseFragment() {

    private val adapter by lazy { MaintainListAdapter(showLabel) }
    val viewModel: MaintainListVM by viewModel()
    /**
     * Inflated without a parent the first time it is used, so it needs the fragment to be attached
     * to a context by then.
     */
    private val countHeaderView by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_header_maintain_count, null)
    }
    /**
     * Read from the host on every access, and null when the host is not a BaseActivity, in which
     * case spinner updates are skipped.
     */
    private val swipeLayout: SwipeRefreshLayout?
        get() = (activity as? BaseActivity)?.getSwipeLayout()
    /**
     * Set by search and not reset in this class, so a search with a blank keyword makes initData,
     * retry and refresh clear the list instead of making a request.
     */
    private var searching = false
    private var keyword: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_maintain_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        recycler_view.run {
            // Padding start is 1 only when showLabel is true and isAppoint is false, for example
            // isAppoint=false and showLabel=true gives 1, and any other pair gives 0.
            addItemDecoration(ListDividerDecoration(dp2px(6f), paddingStart = if (isAppoint || !showLabel) 0 else 1))
            adapter = this@MaintainListFragment.adapter
        }
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                viewModel.getMoreMaintainList(type, keyword, isAppoint)
            }
        }, recycler_view)
        adapter.setRetryCallback {
            if (searching && keyword.isNullOrBlank())
                adapter.setNewData(null)
            else
                viewModel.getMaintainList(type, keyword, isAppoint)
        }
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // A missing item or a null or blank id shows a toast instead of opening the detail
                // screen.
                val id = (this@MaintainListFragment.adapter.getItem(position) as MaintainListModel?)?.id
                if (id.isNullOrBlank()) {
                    ToastHelper.show("跳转失败")
                } else {
                    val bundle = Bundle()
                    bundle.putString("MAINTAIN_DETAIL_KEY_OF_MAINTAIN_ID", id)
                    bundle.putBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", isAppoint)
                    val intent = Intent(activity, MaintainDetailActivity::class.java)
                    // The ids are nested in a bundle under one extra key rather than put on the
                    // intent directly.
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    activity?.startActivity(intent)
                }
            }

        })
        adapter.addHeaderView(countHeaderView)
        countHeaderView.findViewById<TextView>(R.id.tv_num).visibility = if (isAppoint) View.GONE else View.VISIBLE
        // This only hides the count, so it shows only when isAppoint is false and isShowCount is
        // true.
        if (!isShowCount) countHeaderView.findViewById<TextView>(R.id.tv_num).visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        observe(viewModel.listState) {
            // Loading only starts the spinner, and both Loaded and LoadError stop it.
            if (it is LoadState.Loading) {
                swipeLayout?.isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                // The non-null assertion throws if a Loaded state carries no result.
                val data = it.data<MaintainListResult>()!!
                updateCountHeader(data)
                adapter.setNewData(data.list)
                ((activity as? AppointmentMaintainActivity))?.setSearchVisible(!data.list.isNullOrEmpty())
                adapter.showEmpty()
                // With hasNext false, loadMoreEnd marks the list finished so the load-more
                // listener stops asking for pages.
                adapter.setEnableLoadMore(data.hasNext)
                if (!data.hasNext) {
                    adapter.loadMoreEnd()
                }
                swipeLayout?.isRefreshing = false
            }
            if (it is LoadState.LoadError) {
                swipeLayout?.isRefreshing = false
                adapter.showError(it.code)
                ToastHelper.show(it.exception?.message)
            }

        }
        // On error, loadMoreComplete resets the footer so the load-more listener can fire again.
        observe(viewModel.moreListState) {
            if (it is LoadState.Loaded) {
                val data = it.data<MaintainListResult>()!!
                updateCountHeader(data)
                // A null or empty page appends nothing, but the header and the paging flags are
                // still updated from it.
                data.list?.let { list ->
                    if (!list.isNullOrEmpty()) {
                        adapter.addData(list)
                    }
                }
                adapter.setEnableLoadMore(data.hasNext)
                if (data.hasNext) {
                    adapter.loadMoreComplete()
                } else {
                    adapter.loadMoreEnd()
                }
            }
            if (it is LoadState.LoadError) {
                adapter.loadMoreComplete()

            }
        }
    }

    override fun initData() {
        super.initData()
        // With isLazy true no request is made here, and the list stays empty until a refresh or a
        // search.
        if (!isLazy) {
            if (searching && keyword.isNullOrBlank())
                adapter.setNewData(null)
            else {
                viewModel.getMaintainList(type, keyword, isAppoint)
            }
        }
    }

    override fun canRefresh(swipeRefreshLayout: SwipeRefreshLayout): Boolean {
        // apply hands back the parent's answer unchanged and reloads only when that answer is
        // true.
        return super.canRefresh(swipeRefreshLayout).apply {
            if (this)
                if (searching && keyword.isNullOrBlank())
                    adapter.setNewData(null)
                else {
                    viewModel.getMaintainList(type, keyword, isAppoint)
                }
        }
    }

    private fun updateCountHeader(data: MaintainListResult) {
        // Types "0" to "3" each get their own label followed by the total, for example type "1"
        // with total 5 ends in "5", and any other type keeps the current header text while the
        // host title count is still set.
        when (type) {
            "0" -> {
                countHeaderView.findViewById<TextView>(R.id.tv_num).text = "保养提醒线索${data.total}"
            }
            "1" -> {
                countHeaderView.findViewById<TextView>(R.id.tv_num).text = "里程到期待处理${data.total}"
            }
            "2" -> {
                countHeaderView.findViewById<TextView>(R.id.tv_num).text = "时间到期待处理${data.total}"
            }
            "3" -> {
                countHeaderView.findViewById<TextView>(R.id.tv_num).text = "延迟待处理${data.total}"
            }
            else -> {

            }
        }
        (activity as? AppointmentMaintainActivity)?.setTitleCount(data.total)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Searching always queries list type "0"; a blank keyword clears the list.
    fun search(keyword: String?) {
        // The flag is set before the keyword check, so even a blank search changes how later
        // reloads behave.
        searching = true
        this.keyword = keyword
        if (keyword.isNullOrBlank())
            adapter.setNewData(null)
        else
            viewModel.getMaintainList("0", keyword, isAppoint)
    }

}
