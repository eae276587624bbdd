/*
 * Binds a booking order into a maintenance list row: VIN, booking time range, arrival date,
 * formatted price and source go into their views. The state text is colored by AppointStateColors
 * using both state and maintenanceState. The detail button is registered as a child click, so its
 * taps reach the adapter's item-child click listener rather than the row click.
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

class SearchPersonMaintainAdapter:
    GaiaBaseQuickAdapter<SearchBookingOrderModel, BaseViewHolder>(R.layout.view_search_person_maintain_item) {
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchBookingOrderModel?) {
        if (item == null) return
        helper.addOnClickListener(R.id.btn_push_detail)
        helper.getView<TextView>(R.id.tv_vin)?.text =
            item.vin.dashIfBlank()
        helper.getView<SimpleTxtLineView>(R.id.item_appointment_time).setContentOrDefault(
            buildDateRange(item.bookingTimeBegin, item.bookingTimeEnd).toString()
        )
        // A null arrival time passes null on, leaving the fallback to setContentOrDefault.
        helper.getView<SimpleTxtLineView>(R.id.item_arrive_time)
            .setContentOrDefault(item.arriveTime?.isoToFormattedDate("yyyy.MM.dd"))
        helper.getView<SimpleTxtLineView>(R.id.item_appointment_amount).setContentOrDefault(
            formatDecimal(item.price)?.suffixOrFallback(fallbackSuffix = "元")
        )
        helper.getView<TextView>(R.id.tv_order_state).text = item.state
            ?: ""
        // getStateColor returns a color resource id, which is turned into a color only on the next
        // line through mContext.
        val state= AppointStateColors.getStateColor(item.state, item.maintenanceState)
        helper.getView<TextView>(R.id.tv_order_state).setTextColor(mContext.getColor(state))
        helper.getView<SimpleTxtLineView>(R.id.item_order_source).setContentOrDefault(item.source)
    }
}
