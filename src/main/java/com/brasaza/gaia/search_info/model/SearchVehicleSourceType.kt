/*
 * Vehicle record source kinds, each carrying its display text.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
enum class SearchVehicleSourceType(val value: String) {
    Zeus("宙斯订单"), ManualImport("基盘导入"), OrderImport("业务订单导入");
}
