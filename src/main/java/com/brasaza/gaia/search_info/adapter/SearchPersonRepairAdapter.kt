/*
 * Binds a booking order into a repair list row with the same field handling as
 * SearchPersonMaintainAdapter: VIN, booking range, arrival date, price with its suffix, and
 * source. The state label's color depends on both state and maintenanceState.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import unnamed.AppointStateColors
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils.buildDateRange
import unnamed.StringUtils.dashIfBlank
import unnamed.NumberUtils.formatDecimal
import unnamed.DateUtils.isoToFormattedDate
import unnamed.StringUtils.suffixOrFallback

class SearchPersonRepairAdapter:
    GaiaBaseQuickAdapter<SearchBookingOrderModel, BaseViewHolder>(R.layout.view_search_person_repair_item) {
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchBookingOrderModel?) {
        if (item == null) return
        // Registering the detail button routes its taps to the adapter's item-child click
        // listener.
        helper.addOnClickListener(R.id.btn_push_detail)
        helper.getView<TextView>(R.id.tv_vin)?.text =
            item.vin.dashIfBlank()
        helper.getView<SimpleTxtLineView>(R.id.item_appointment_time).setContentOrDefault(
            buildDateRange(item.bookingTimeBegin, item.bookingTimeEnd).toString()
        )
        helper.getView<SimpleTxtLineView>(R.id.item_arrive_time)
            .setContentOrDefault(item.arriveTime?.isoToFormattedDate("yyyy.MM.dd"))
        // If formatDecimal yields null, the suffix step is skipped and null reaches
        // setContentOrDefault.
        helper.getView<SimpleTxtLineView>(R.id.item_appointment_amount).setContentOrDefault(
            formatDecimal(item.price)?.suffixOrFallback(fallbackSuffix = "元")
        )
        // A null state shows an empty label but is still passed to getStateColor below.
        helper.getView<TextView>(R.id.tv_order_state).text = item.state
            ?: ""
        val state= AppointStateColors.getStateColor(item.state, item.maintenanceState)
        helper.getView<TextView>(R.id.tv_order_state).setTextColor(mContext.getColor(state))

        helper.getView<SimpleTxtLineView>(R.id.item_order_source).setContentOrDefault(item.source)
    }
}
