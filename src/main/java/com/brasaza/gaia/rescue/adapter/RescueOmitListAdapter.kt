/*
 * Fills one read-only row of the omitted-clue list from a RescueClueOmitItem. The owner name and
 * the coloured status go into plain TextViews. The phone, organization and report time go through
 * SimpleTxtLineView.setContentOrDefault. Nothing is cached between binds.
 */
package com.brasaza.gaia.rescue.adapter

import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.rescue.model.RescueClueOmitItem
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.RescueTextHelper
import unnamed.SpanUtils
import unnamed.StringUtils

/**
 * <pre>
 * desc   : 遗漏线索列表, 只用来显示列表
 * </pre>
 */

class RescueOmitListAdapter :
    GaiaBaseQuickAdapter<RescueClueOmitItem, BaseViewHolder>(R.layout.view_item_rescue_omit_list) {
    override fun convert(helper: BaseViewHolder, item: RescueClueOmitItem?) {
        // A null item leaves the row untouched, so a recycled view keeps whatever an earlier item
        // bound into it.
        item?.let {
            helper.getView<TextView>(R.id.tv_client_name)
                .text = StringUtils.suffixOrFallback(it.ownerName)
            helper.getView<TextView>(R.id.tv_order_status)
                .apply {
                    // The wording and the foreground colour both come from it.status, so one
                    // status value picks both the text and RescueTextHelper's colour for it.
                    SpanUtils.setSpanText(this) {
                        append(StringUtils.suffixOrFallback(it.status))
                        setForegroundColor(RescueTextHelper.getStatusColor(it.status))
                    }
                }
            helper.getView<SimpleTxtLineView>(R.id.item_phone_number)
                .setContentOrDefault(it.ownerPhone)
            helper.getView<SimpleTxtLineView>(R.id.item_group)
                .setContentOrDefault(it.orgName)
            // The time is formatted only when present; a null reportTime hands null straight to
            // setContentOrDefault.
            helper.getView<SimpleTxtLineView>(R.id.item_report_time)
                .setContentOrDefault(it.reportTime?.let { time -> DateUtils.toDateTimeText(time) })
        }
    }
}
