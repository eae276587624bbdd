/*
 * Binds each reassignment candidate into a single-row list item. The assignee's name and phone are
 * joined by one space and shown in one text view.
 */
package com.brasaza.gaia.rescue.adapter

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.RescueAssignee
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 转派人员adapter
 */
class RescueAssigneeListAdapter : GaiaBaseQuickAdapter<RescueAssignee, BaseViewHolder>(
    R.layout.item_rescue_assignee_select
) {


    override fun convert(helper: BaseViewHolder, item: RescueAssignee) {

        // Kotlin string templates print a null name or phone as the word null.
        helper.setText(
            R.id.tv_assignee_name,
            "${item.name} ${item.phone}"
        )
    }

}
