/*
 * Binds each SuperTextConfig to one item_super_text row; a null item or null text shows empty
 * strings, and the red point shows only when showRedPoint is true, so null hides it.
 */
package com.brasaza.gaia.core.utils

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.model.SuperTextConfig

/**
 * Rows of title, description and red point, as on the "mine" page.
 */
class SuperTextAdapter : BaseQuickAdapter<SuperTextConfig, BaseViewHolder>(R.layout.item_super_text) {
    override fun convert(helper: BaseViewHolder, item: SuperTextConfig?) {
        helper.setText(R.id.tv_title, item?.title ?: "")
        helper.setText(R.id.tv_descri, item?.descri ?: "")
        helper.getView<View>(R.id.view_red_point)?.visibility =
            if (item?.showRedPoint == true) View.VISIBLE else View.GONE
    }
}
