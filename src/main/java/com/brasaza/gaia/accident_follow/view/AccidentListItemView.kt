/*
 * A LinearLayout that inflates a title, content and right-icon row into itself and offers
 * chainable setters for each part. The title can come from the first attribute of its styleable
 * when the view is inflated. Content that is null, or made only of "null" strings and whitespace,
 * is shown as "--". Clicks on the right icon go through a debouncing listener that drops repeats
 * within a second and reports each tap to Sensors Data tracking.
 */
package com.brasaza.gaia.accident_follow.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brasaza.gaia.R

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class AccidentListItemView : LinearLayout {
    /**
     * Passing this as the root attaches the inflated layout, so the lookups below search its
     * children. This initializer runs after super but before the constructor body, so setTitle in
     * the constructor can already find its TextView.
     */
    private val contentView: View = LayoutInflater.from(context).inflate(
        R.layout.view_accident_list_txt_item,this
    )

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        context.obtainStyledAttributes(attributeSet, R.styleable.AccidentListItemView).apply {
            getString(0)?.let {
                if (it.isNotEmpty()) setTitle(it)
            }
            recycle()
        }
    }

    /** 设置标题文本 */
    fun setTitle(title: CharSequence): AccidentListItemView = apply {
        contentView.findViewById<TextView>(R.id.tv_title).text = title
    }

    /** 设置内容文本 */
    fun setContent(content: CharSequence?): AccidentListItemView = apply {
        contentView.findViewById<TextView>(R.id.tv_content).text =
            if (isContentEmpty(content)) "--" else content

    }

    /** 设置最右侧图标可见性 */
    fun setRightIconVisible(visible: Boolean): AccidentListItemView = apply {
        contentView.findViewById<View>(R.id.img_right_icon).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /** 设置最右侧图标 */
    fun setRightIconResource(resId: Int): AccidentListItemView = apply {
        contentView.findViewById<ImageView>(R.id.img_right_icon).apply {
            if (resId != 0) {
                visibility = View.VISIBLE
                setImageResource(resId)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * 设置最右边图标点击事件（防抖间隔1000ms）
     * @param action 点击回调
     */
    fun setRightIconClickListener(
        action: (() -> Unit)?
    ) = apply {
        contentView.findViewById<View>(R.id.img_right_icon).setOnClickListener(
            DebouncedClickListener(1000L, action)
        )
    }

    class DebouncedClickListener(private val interval: Long, private val action: (() -> Unit)?) : View.OnClickListener {
        private var lastClickTime = 0L

        @SensorsDataInstrumented
        override fun onClick(v: View) {
            // Drops taps that come within interval ms of the last accepted one. lastClickTime
            // starts at 0, so the first tap always passes. Tracking below still runs for dropped
            // taps.
            if (System.currentTimeMillis() - lastClickTime > interval) {
                lastClickTime = System.currentTimeMillis()
                action?.invoke()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    /**
     * 判断内容是否为空
     * 规则：null、去除所有"null"（不区分大小写）及首尾空白后为空的字符串都视为空
     */
    private fun isContentEmpty(content: CharSequence?): Boolean {
        // 1. 基础空判断
        if (content == null) return true
        val strContent = content.toString()

        // 2. 处理"null"字符串(兼容大小写/带空格)
        val trimmed = strContent.lowercase().replace("null", "").trim()
        // Every "null" substring is removed before trimming. So "null null" and " NULL " count as
        // empty, while "nullify" becomes "ify" and is kept.
        if (trimmed.isEmpty()) return true

        // 3. 整体为"null"字符串
        return strContent.lowercase() == "null"
    }
}
