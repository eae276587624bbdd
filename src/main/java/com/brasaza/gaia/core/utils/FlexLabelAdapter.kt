package com.brasaza.gaia.core.utils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.model.FlexLabel
import com.brasaza.gaia.core.widget.GaiaButton

class FlexLabelAdapter : BaseQuickAdapter<FlexLabel, BaseViewHolder>(R.layout.view_flex_label) {
    override fun convert(helper: BaseViewHolder, label: FlexLabel?) {
        helper.getView<GaiaButton>(R.id.tv_body)?.text = label?.title
        // A null label or a null checked value leaves the button unselected; only checked == true
        // selects it.
        helper.getView<GaiaButton>(R.id.tv_body)?.isSelected = label?.checked == true
        // The row takes the tap (the item click listener picks the label); GaiaButton would keep it.
        helper.getView<GaiaButton>(R.id.tv_body)?.isClickable = false
    }
}
