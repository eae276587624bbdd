/*
 * Binds each VehicleBrand row in the brand list by putting the brand's name in the item's title
 * view.
 */
package com.brasaza.gaia.appointment.vehicelpicker.adapter

import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class VehicleBrandAdapter : GaiaBaseQuickAdapter<VehicleBrand, BaseViewHolder>(
    R.layout.item_vehicel_brand
){

    override fun convert(helper: BaseViewHolder, item: VehicleBrand) {
        helper.setText(R.id.tv_title, item.name)
    }

}
