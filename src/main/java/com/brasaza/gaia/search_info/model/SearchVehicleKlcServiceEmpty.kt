/*
 * Wraps a nullable title as a multi-item list entry that always reports item type 0.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class SearchVehicleKlcServiceEmpty(
    var title: String? = null,
) : MultiItemEntity {
    override fun getItemType() = 0
}
