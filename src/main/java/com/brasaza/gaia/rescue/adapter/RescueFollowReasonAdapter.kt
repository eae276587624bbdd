/*
 * Renders a selectable reason tag, putting each FlexLabel's title into one text view. The checked
 * flag switches between the selected background with the primary_c1 colour and the plain
 * background with the font_g4 colour.
 */
package com.brasaza.gaia.rescue.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.model.FlexLabel
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 未到店原因
 */
class RescueFollowReasonAdapter : GaiaBaseQuickAdapter<FlexLabel, BaseViewHolder>(R.layout.item_rescue_follow_reason) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: FlexLabel?) {
        item?.let { tag ->
            helper.getView<TextView>(R.id.tv_tag)?.let {
                it.text = tag.title
            }
            // Both branches set the background and the text colour, so a recycled tag never keeps
            // the look of the other state. A change to checked shows only after this row is bound
            // again.
            if (tag.checked) {
                helper.getView<TextView>(R.id.tv_tag)?.let {
                    it.background = mContext.getDrawable(R.drawable.bg_rescue_follow_item_select)
                }
                helper.getView<TextView>(R.id.tv_tag)?.let {
                    it.setTextColor(mContext.getColor(R.color.primary_c1))
                }
            } else {
                helper.getView<TextView>(R.id.tv_tag)?.let {
                    it.background = mContext.getDrawable(R.drawable.bg_rescue_follow_item)
                }
                helper.getView<TextView>(R.id.tv_tag)?.let {
                    it.setTextColor(mContext.getColor(R.color.font_g4))
                }
            }
        }
    }
}
