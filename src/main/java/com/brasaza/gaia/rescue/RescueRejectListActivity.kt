/*
 * Lists rescue clues that were rejected, page by page, with the total count shown in the toolbar
 * title. The first page comes through rejectListState. It is requested on start, on
 * pull-to-refresh, on retry and whenever CounterHolder.clueFollowedUp emits. Later pages come
 * through moreRejectListState when the adapter asks to load more, and they are appended to the
 * list. Each Loaded state rewrites the title from the page's total and uses hasNext to decide
 * whether load-more stays enabled. Tapping an item opens RescueDetailActivity for that clue's id.
 */
package com.brasaza.gaia.rescue

import android.os.Bundle
import android.content.Intent
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.adapter.RescueClueListAdapter
import com.brasaza.gaia.rescue.viewmodel.RescueClueListVM
import kotlinx.android.synthetic.main.activity_rescue_reject_list.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.StringUtils
import unnamed.ToastHelper

/**
 * @Description : 已驳回列表
 */
class RescueRejectListActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_rescue_reject_list
    private val adapter by lazy { RescueClueListAdapter(false, true) }
    private val viewModel: RescueClueListVM by viewModel()

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            // Shows a count of 0 until the first page reports its total.
            title = "碰撞救援已驳回（0）"
            refresh()
        }
        recycler_view.adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            val data = adapter.data[position]
            //线索id
            val collisionId = data.id
            // An item without an id only shows a toast and does not navigate.
            if (collisionId.isNullOrBlank()) {
                ToastHelper.show("线索id为空")
                return@setOnItemClickListener
            }
            val bundle = Bundle()
            // The id goes inside a nested bundle stored under KEY_OF_PARA_BUNDLE, not directly as
            // an intent extra.
            bundle.putString("BUNDLE_KEY_OF_COLLISION_ID", collisionId)
            val intent = Intent(this@RescueRejectListActivity, RescueDetailActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            startActivity(intent)
        }
        adapter.setRetryCallback { viewModel.getRejectRescueList() }
        // The adapter's load-more request fetches the next page, and its result arrives on
        // moreRejectListState rather than rejectListState.
        adapter.setOnLoadMoreListener({ viewModel.getMoreRejectRescueList() }, recycler_view)

        swipe_refresh_layout.setOnRefreshListener { viewModel.getRejectRescueList() }
    }

    override fun initData() {
        super.initData()
        viewModel.getRejectRescueList()
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.rejectListState) {
            when (it) {
                is LoadState.Loading -> {
                    swipe_refresh_layout.isRefreshing = true
                }
                is LoadState.Loaded -> {
                    val page = it.data<PageList<RescueClueItem>>()
                    toolbarConfig.apply {
                        // A missing page or total shows as 0.
                        title = "碰撞救援已驳回（${page?.total ?: 0}）"
                        refresh()
                    }
                    // Replaces the list, so a refresh starts again from the first page's items.
                    adapter.setNewData(page?.list)
                    swipe_refresh_layout.isRefreshing = false

                    adapter.showEmpty()
                    // Load-more is enabled only when the page reports more data. Otherwise the
                    // footer is ended and further load-more requests are switched off.
                    if (page?.hasNext == true) {
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                    toolbarConfig.apply {
                        title = "碰撞救援已驳回（${page?.total ?: 0}）"
                        refresh()
                    }
                }
                is LoadState.LoadError -> {
                    swipe_refresh_layout.isRefreshing = false
                    adapter.showError(it.code)
                    ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message, "获取列表数据失败"))
                }
                else -> {
                }
            }
        }

        observe(viewModel.moreRejectListState) {
            if (it is LoadState.Loaded) {
                val page = it.data<PageList<RescueClueItem>>()
                toolbarConfig.apply {
                    title = "碰撞救援已驳回（${page?.total ?: 0}）"
                    refresh()
                }
                // A null or empty next page appends nothing but still goes on to update the
                // load-more state below.
                val list = page?.list
                if (!list.isNullOrEmpty()) {
                    adapter.addData(list)
                }
                // With a null page, the load-more state is left as it was.
                page?.run {
                    if (hasNext) {
                        adapter.loadMoreComplete()
                        adapter.setEnableLoadMore(true)
                    } else {
                        adapter.loadMoreEnd(true)
                        adapter.setEnableLoadMore(false)
                    }
                }
            }

            if (it is LoadState.LoadError) {
                // A failed next page re-enables load-more so the same request can be triggered
                // again.
                adapter.loadMoreComplete()
                adapter.setEnableLoadMore(true)
            }
        }

        observe(CounterHolder.clueFollowedUp) {
            // Any emission reloads from the first page, which replaces all appended pages.
            viewModel.getRejectRescueList()
        }
    }
}
