/*
 * Draws remarks as a vertical timeline: each row shows type, time, author and optional content.
 * Its position decides which connector lines show, whether the ring is enabled and the top
 * padding.
 */
package com.brasaza.gaia.search_info.adapter

import android.util.TypedValue
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchRemarkModel
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.setVisible
import unnamed.DateUtils.toDateTimeText
import unnamed.StringUtils.valueOrFallback

class SearchRemarkListAdapter : GaiaBaseQuickAdapter<SearchRemarkModel, BaseViewHolder>(R.layout.item_search_remark) {

    override fun convert(helper: BaseViewHolder, item: SearchRemarkModel) {
        helper.setText(R.id.tv_title, valueOrFallback(item.type, "--"))
        helper.setText(R.id.tv_time, valueOrFallback(item.time?.toDateTimeText(), "--"))
        helper.setText(R.id.tv_person, valueOrFallback(item.name, "--"))
        // Empty content hides the view without clearing its text.
        if (item.content.isNullOrEmpty()) {
            helper.getView<View>(R.id.tv_content)?.setVisible(false)
        } else {
            helper.getView<View>(R.id.tv_content)?.setVisible(true)
            helper.setText(R.id.tv_content, valueOrFallback(item.content, "--"))
        }
        val position = helper.layoutPosition

        // With three items, row 0 hides the upper line, row 2 hides the lower one and row 1 shows
        // both.
        helper.getView<View>(R.id.view_line)?.setVisible(position > 0)
        helper.getView<View>(R.id.view_line_bottom)?.setVisible(position != data.size - 1)
        helper.getView<View>(R.id.img_ring)?.isEnabled = (position == 0)

        // The padding is reset on other rows because recycled holders keep the 10dp from row 0.
        if (position == 0) {
            val value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, mContext.resources.displayMetrics)
            helper.itemView.setPadding(0, value.toInt(), 0, 0)
        } else {
            helper.itemView.setPadding(0, 0, 0, 0)
        }
    }
}
