/*
 * A base adapter with an empty/error view and a "no more" footer. The footer is added, hidden, at
 * construction. setEnableLoadMore, with either value, and loadMoreEnd schedule the footer to show
 * 50 ms later, unless setNoMoreEnabled(false) was called. loadMoreComplete and loadMoreFail hide
 * it at once. showEmpty and showError switch which inner panel of the empty/error view is visible.
 */
package com.brasaza.gaia.core.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import unnamed.AppHelper

abstract class GaiaBaseQuickAdapter<T, K : BaseViewHolder>(layoutRes: Int)
    : BaseQuickAdapter<T, K>(layoutRes) {

    private val emptyOrErrorView: View =
            LayoutInflater.from(AppHelper.context).inflate(R.layout.view_empty_or_error, null, false)
    /**
     * This flag only gates showing the footer. The hide paths ignore it.
     */
    private var noMoreEnabled = true
    /**
     * 没有更多评论了
     */
    protected val noMoreView: View by lazy {
        LayoutInflater.from(AppHelper.context)
            .inflate(R.layout.view_no_more_commit, null)
            .also {
            it.visibility = View.GONE
        }
    }

    init {
        setEmptyView(emptyOrErrorView)
        // Because the footer is added here, footerLayoutCount counts it from the start, even while
        // it is hidden.
        addFooterView(noMoreView)
    }

    /**
     * 点击重试的回调
     */
    fun setRetryCallback(callback: () -> Unit) {
        val vClick: View = emptyOrErrorView.findViewById(R.id.btn_refresh)
        var lastClickTime = 0L
        // 1 秒内的重复点击被忽略
        vClick.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                callback()
            }
        }
    }

    fun hideEmptyOrErrorView() {
        emptyOrErrorView.visibility = View.GONE
    }

    /**
     * 展示空视图
     */
    fun showEmpty(content: String? = null) {
        emptyOrErrorView.visibility = View.VISIBLE
        emptyOrErrorView.findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
        emptyOrErrorView.findViewById<View>(R.id.view_error).visibility = View.INVISIBLE
        // A null or blank content keeps the current subtitle. That may be text from an earlier
        // call, since it is never reset.
        if (!content.isNullOrBlank()) {
            emptyOrErrorView.findViewById<TextView>(R.id.tv_second_title).text = content
        }
    }

    /**
     * 展示error视图
     */
    fun showError(code: Int? = null) {
        emptyOrErrorView.visibility = View.VISIBLE
        // Only code 1003 makes the error panel visible. A null or any other code leaves both
        // panels invisible inside a visible container.
        emptyOrErrorView.findViewById<View>(R.id.view_error).visibility =
                when (code) {
                    1003 -> View.VISIBLE
                    else -> View.INVISIBLE
                }
        emptyOrErrorView.findViewById<View>(R.id.view_empty).visibility = View.INVISIBLE
    }

    /**
     * 是否展示“没有更多”视图
     */
    fun setNoMoreEnabled(enabled: Boolean) {
        noMoreEnabled = enabled
    }

    /**
     * 还有下一页时继续上拉加载，否则结束加载
     */
    fun setHasMore(hasMore: Boolean) {
        // Both branches go through the overrides below, so either one schedules showing the
        // footer.
        if (hasMore) setEnableLoadMore(true) else loadMoreEnd()
    }

    override fun setEnableLoadMore(enable: Boolean) {
        super.setEnableLoadMore(enable)
        showNoMoreView()
    }

    override fun loadMoreEnd() {
        super.loadMoreEnd()
        showNoMoreView()
    }

    private fun showNoMoreView() {
        if (noMoreEnabled) {
            noMoreView.postDelayed({
                noMoreView.visibility = View.VISIBLE
            }, 50)
        }
    }

    override fun loadMoreComplete() {
        super.loadMoreComplete()
        noMoreView.visibility = View.GONE
    }

    override fun loadMoreFail() {
        super.loadMoreFail()
        noMoreView.visibility = View.GONE
    }

}
