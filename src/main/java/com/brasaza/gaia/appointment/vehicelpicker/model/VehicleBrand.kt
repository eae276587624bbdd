/*
 * Vehicle brand entry for an index-bar list, grouped by letter, or by "#" when letter is null.
 */
package com.brasaza.gaia.appointment.vehicelpicker.model

import androidx.annotation.Keep

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean

@Keep
data class VehicleBrand(
    var name: String? = "",
    var id: Int? = 0,
    var letter: String? = ""
) : BaseIndexPinyinBean() {
    override fun getTarget(): String {
        return letter ?: "#"
    }
}
