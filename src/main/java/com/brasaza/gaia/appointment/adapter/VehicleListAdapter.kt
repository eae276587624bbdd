/*
 * Binds each Vehicle to a row that shows its plate number as the title and its brand, series and
 * type as the content.
 */
package com.brasaza.gaia.appointment.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.Vehicle

class VehicleListAdapter :
    BaseQuickAdapter<Vehicle, BaseViewHolder>(R.layout.item_vehicle_list) {

    override fun convert(helper: BaseViewHolder, item: Vehicle) {
        // Null brand or series become empty strings, but their separating spaces remain.
        val detail = "${item.vehicleBrand ?: ""} ${item.vehicleSerial ?: ""} ${item.vehicleType}"
        helper.setText(R.id.tv_title, item.plateNumber ?: "").setText(R.id.tv_content, detail)
    }
}
