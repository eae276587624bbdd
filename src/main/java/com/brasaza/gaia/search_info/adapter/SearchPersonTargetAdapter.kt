/*
 * Shows each string of the list as a tag label in its own row.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SearchPersonTargetAdapter : GaiaBaseQuickAdapter<String, BaseViewHolder>(R.layout.item_person_big_data_target) {
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: String?) {
        // Null entries leave the recycled row's previous tag unchanged.
        if (item == null) return
        helper.getView<TextView>(R.id.tv_tag)?.text = item
    }

}
