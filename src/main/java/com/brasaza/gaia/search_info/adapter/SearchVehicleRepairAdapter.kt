/*
 * Fills a repair list row from a booking order, using the same binding steps as the maintenance
 * row but a different item layout. The detail button click is handed to the adapter's child-click
 * listener. Date, amount and source values that are missing arrive as null at setContentOrDefault.
 * The order state is shown as text and coloured by AppointStateColors from both state and
 * maintenanceState.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.model.SearchBookingOrderModel
import unnamed.AppointStateColors
import unnamed.DateUtils
import unnamed.NumberUtils.formatDecimal
import unnamed.StringUtils.dashIfBlank
import unnamed.StringUtils.suffixOrFallback

class SearchVehicleRepairAdapter :
    GaiaBaseQuickAdapter<SearchBookingOrderModel, BaseViewHolder>(R.layout.view_search_vehicle_repair_item) {
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: SearchBookingOrderModel?) {
        if (model == null) return
        // The adapter's OnItemChildClickListener receives this button's clicks.
        helper.addOnClickListener( R.id.btn_push_detail)
        helper.getView<TextView>(R.id.tv_info)?.text = model.name.dashIfBlank()

        helper.getView<PhoneTxtLineView>(R.id.hr_phone)?.let { hrPhone ->
            hrPhone.setPhone(model.phone)
            hrPhone.setLabelType(0)
        }


        // No begin time means no range at all; the end time may be null when passed on.
        helper.getView<SimpleTxtLineView>(R.id.hr_appointment_time).setContentOrDefault(
            model.bookingTimeBegin?.let { DateUtils.buildDateRange(it, model.bookingTimeEnd) }
        )

        helper.getView<SimpleTxtLineView>(R.id.hr_arrive_time).setContentOrDefault(
            model.arriveTime?.let { DateUtils.isoToFormattedDate(it, "yyyy.MM.dd") }
        )
        // The formatted price goes through suffixOrFallback with "元" as the fallback suffix; a
        // null format result leaves the default content.
        helper.getView<SimpleTxtLineView>(R.id.item_appointment_amount).setContentOrDefault(
            formatDecimal(model.price)?.suffixOrFallback(fallbackSuffix = "元")
        )
        helper.getView<TextView>(R.id.tv_order_state).text = model.state ?: ""
        // The colour is resolved every bind, so a recycled row does not keep the previous order's
        // colour.
        helper.getView<TextView>(R.id.tv_order_state).setTextColor(mContext.getColor(AppointStateColors.getStateColor(model.state,model.maintenanceState)))
        helper.getView<SimpleTxtLineView>(R.id.item_order_source).setContentOrDefault(
            model.source
        )
    }
}
