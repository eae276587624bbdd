/*
 * Shows each shop's name with a check mark that is visible only when checked. When unchecked the
 * mark is INVISIBLE, not GONE, so it still takes up its space. A null org leaves the recycled
 * row's views unchanged.
 */
package com.brasaza.gaia.account.adapter

import android.view.View
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrg
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 选择店铺数据适配器。
 */
class SelectShopListAdapter: GaiaBaseQuickAdapter<UserOrg, BaseViewHolder>(R.layout.item_select_shop) {

    override fun convert(helper: BaseViewHolder, org: UserOrg?) {
        org?.let {
            helper.getView<TextView>(R.id.tv_shop_name).text = it.name
            helper.getView<View>(R.id.img_checked).visibility = if (!it.checked) View.INVISIBLE else View.VISIBLE
        }
    }
}
