/*
 * Binds each search-history row to item_search_history, showing only the item's search key in
 * tv_text.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchInfoHistory

import com.chad.library.adapter.base.BaseViewHolder

/* 搜索历史记录适配器 */
class SearchHistoryAdapter :
    GaiaBaseQuickAdapter<SearchInfoHistory?, BaseViewHolder>(R.layout.item_search_history) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchInfoHistory?) {
        // A null item returns before any view is written, so a recycled row keeps the text it
        // showed for its previous item.
        if (item == null) return
        val text =  helper.getView<TextView>(R.id.tv_text)
        text?.text = item.searchKey
    }
}
