/*
 * A base for multi-type adapters. Each instance inflates one empty/error view and installs it as
 * the empty view at construction. setRetryCallback attaches a retry action to that view's refresh
 * button, ignoring repeat clicks within one second. setEmptyHeight resizes the view.
 */
package com.brasaza.gaia.core.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.brasaza.gaia.R
import unnamed.AppHelper

abstract class GaiaBaseMultiItemQuickAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    private val emptyOrErrorView: View =
            LayoutInflater.from(AppHelper.context).inflate(R.layout.view_empty_or_error, null, false)

    init {
        setEmptyView(emptyOrErrorView)
    }

    /**
     * 点击重试的回调
     */
    fun setRetryCallback(callback: () -> Unit) {
        val vClick: View = emptyOrErrorView.findViewById(R.id.btn_refresh)
        // Each call keeps its own lastClickTime in the listener closure. Calling again replaces
        // the listener and resets the click window.
        var lastClickTime = 0L
        // 1 秒内的重复点击被忽略
        vClick.setOnClickListener {
            // Starting from 0, the first click passes. A second click 400 ms later is dropped, and
            // one 1200 ms later runs the callback.
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                callback()
            }
        }
    }

    /**
     * 设置空视图的高度
     */
    fun setEmptyHeight(height: Int) {
        // The width matches the parent. The height is given in pixels.
        emptyOrErrorView.layoutParams = FrameLayout.LayoutParams(-1, height)
    }
}
