/*
 * Draws the follow-up history as a vertical timeline with one record per row: operator and time, a
 * type label and an optional remark. The connector lines, the ring's enabled state and the top
 * padding all depend on the row's layoutPosition within the adapter's data. As a result, the first
 * row is styled as the current follow-up and the last row has no line below it.
 */
package com.brasaza.gaia.rescue.adapter

import android.util.TypedValue
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.FollowRecord
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.RescueTextHelper
import unnamed.StringUtils
import unnamed.ViewUtils

/**
 * 跟进记录
 */
class RescueFollowListAdapter: GaiaBaseQuickAdapter<FollowRecord, BaseViewHolder>(R.layout.item_rescue_follow_record) {

    override fun convert(helper: BaseViewHolder, item: FollowRecord) {
        // A missing operator and a missing time each fall back to "--" separately, and the two
        // parts are joined by two spaces.
        val person = StringUtils.valueOrFallback(item.operatorName, "--") + "  " +
                StringUtils.valueOrFallback(item.operationTime?.let { DateUtils.toDateTimeText(it) }, "--")

        val title = StringUtils.valueOrFallback(formatFollowType(item.type), "--")

        helper.setText(com.jzxiang.pickerview.R.id.tv_title, title)
        helper.setText(R.id.tv_person, person)

        //备注
        if (item.remark.isNullOrEmpty()) {
            // The remark view is hidden for a null or empty remark and shown again otherwise, so a
            // recycled row does not keep the wrong state.
            helper.getView<View>(R.id.tv_desc)?.let {
                ViewUtils.setVisible(it, false)
            }
        } else {
            helper.getView<View>(R.id.tv_desc)?.let {
                ViewUtils.setVisible(it, true)
            }

            helper.setText(R.id.tv_desc, StringUtils.valueOrFallback(item.remark, "--"))
        }

        val index = helper.layoutPosition

        helper.getView<View>(R.id.view_line)?.let {
            ViewUtils.setVisible(it, index > 0)
        }


        helper.getView<View>(R.id.view_line_bottom)?.let {
            // The bottom connector is dropped only for the last position in data.
            ViewUtils.setVisible(it, index != data.size - 1)
        }
        helper.getView<View>(R.id.img_ring)?.let {
            // Only the first row's ring is enabled.
            it.isEnabled = index == 0
        }

        //当前跟进
        if (index == 0) {
            // The first row gets 10 dp of top padding. Every other row is reset to zero because it
            // may be recycled from the first position.
            helper.itemView.setPadding(
                0, TypedValue.applyDimension(
                    TypedValue
                        .COMPLEX_UNIT_DIP,
                    10f,
                    mContext.resources.displayMetrics
                )
                    .toInt(), 0, 0
            )
        } else {
            helper.itemView.setPadding(0, 0, 0, 0)
        }
    }

    private fun formatFollowType(type: String?): String {
        return RescueTextHelper.getCodeLabel(type)
    }
}
