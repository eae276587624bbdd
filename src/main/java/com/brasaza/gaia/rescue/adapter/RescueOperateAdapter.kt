/*
 * Draws each ResueOperate as one node of a vertical timeline: title, time, content and operator
 * name. The node's connectors, ring state and top padding are decided from its layoutPosition
 * against the adapter's current data size. Every visual property is set on every bind, because
 * recycled rows would otherwise keep another position's look.
 */
package com.brasaza.gaia.rescue.adapter

import android.util.TypedValue
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.ResueOperate
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.StringUtils
import unnamed.ViewUtils

/**
 * <pre>
 * desc   : 操作信息
 * </pre>
 */

class RescueOperateAdapter : GaiaBaseQuickAdapter<ResueOperate, BaseViewHolder>(R.layout.item_rescue_follow_record) {

    override fun convert(helper: BaseViewHolder, item: ResueOperate) {
        // Each field falls back to "--" through valueOrFallback. The time is formatted first, and
        // only when it is non-null.
        helper.setText(R.id.tv_title, StringUtils.valueOrFallback(item.type, "--"))
            .setText(R.id.tv_time, StringUtils.valueOrFallback(item.time?.let { DateUtils.toDateTimeText(it) }, "--"))
            .setText(R.id.tv_content, StringUtils.valueOrFallback(item.content, "--"))
            .setText(R.id.tv_person, StringUtils.valueOrFallback(item.name, "--"))
        // 时间轴连线：第一项隐藏上方连线，最后一项隐藏下方连线
        val position = helper.layoutPosition
        helper.getView<View>(R.id.view_line)?.let {
            ViewUtils.setVisible(it, position > 0)
        }
        helper.getView<View>(R.id.view_line_bottom)?.let {
            // Decided at bind time against data.size. A row bound as last keeps its hidden bottom
            // line after more items are added, until it is bound again.
            ViewUtils.setVisible(it, position != data.size - 1)
        }
        // Only the top row's ring is enabled. The flag is written on every bind, so a recycled top
        // view loses it when reused lower down.
        helper.getView<View>(R.id.img_ring)?.isEnabled = position == 0

        // 第一项顶部留出 10dp 间距
        if (0 == position) {
            // Converts 10 dp to pixels for the screen density, e.g. 10 × 3.0 = 30 px at density
            // 3.0. The else branch resets the padding so a reused top view doesn't carry the gap
            // down.
            helper.itemView.setPadding(
                0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    mContext.resources.displayMetrics
                ).toInt(),
                0, 0
            )
        } else {
            helper.itemView.setPadding(0, 0, 0, 0)
        }
    }
}
