/*
 * A header row with a mutable title; it reports item type 1 to a multi-item list adapter.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class SearchVehicleKlcServiceTitle(
        var title: String? = null
) : MultiItemEntity {
    override fun getItemType(): Int {
        return 1
    }
}
