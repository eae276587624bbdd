/*
 * Binds each Organization to an item_group_select row by writing only its orgName into
 * tv_group_name. The adapter keeps no state of its own and adds no click or selection handling.
 */
package com.brasaza.gaia.rescue.adapter

import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.Organization
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * <pre>
 * desc   : 救援中的所属网点
 * </pre>
 */

class RescueGroupAdapter : GaiaBaseQuickAdapter<Organization, BaseViewHolder>(R.layout.item_group_select) {
    override fun convert(helper: BaseViewHolder, item: Organization) {
        helper.setText(R.id.tv_group_name, item.orgName)
    }
}
