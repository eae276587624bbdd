/*
 * Renders issue-type chips in a single-selection list. The chip whose layout position equals
 * selectedPosition is drawn with primary_c1 stroke and fill and white text. Every other chip is
 * drawn white with font_g5 stroke and font_g4 text. The starting value of -1 means nothing is
 * highlighted.
 */
package com.brasaza.gaia.account.adapter

import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.IssueType
import com.brasaza.gaia.core.widget.ShapeTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 问题类型适配器。
 */
class IssueTypeAdapter : BaseQuickAdapter<IssueType, BaseViewHolder>(R.layout.item_issue_type) {

    // 当前选择的位置
    private var selectedPosition: Int = -1

    // 设置选中位置
    fun setSelectedPosition(position: Int) {
        // Only stores the index and does not notify the adapter, so the caller must refresh the
        // list before the highlight changes.
        selectedPosition = position
    }

    // 设置view
    override fun convert(helper: BaseViewHolder, item: IssueType) {
        val tvContent = helper.getView<ShapeTextView>(R.id.tv_content)
        tvContent.text = item.name
        // Compares against layoutPosition, so the highlight follows the row's current place in the
        // list.
        if (selectedPosition == helper.layoutPosition) {
            tvContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary_c1))
            tvContent.setShapeSolidColor(ContextCompat.getColor(mContext, R.color.primary_c1))
            tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.white))
        } else {
            tvContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.font_g5))
            tvContent.setShapeSolidColor(ContextCompat.getColor(mContext, R.color.white))
            tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.font_g4))
        }
    }
}
