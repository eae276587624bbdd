/*
 * Binds each AppointList into one appointment row: plate, client, phone with a dial icon, project
 * label and icon, and a single status text. todayMode decides whether that status text shows the
 * booking's HH:mm slot in primary colour, or the appointment or maintenance state in a colour from
 * AppointStateColors. It also decides whether the row shows vehicle type or the reservation date
 * range. Every view is set on each bind, so recycled rows are overwritten by the new item.
 */
package com.brasaza.gaia.appointment.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointList
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.AppointType
import com.brasaza.gaia.appointment.model.MaintainState
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import unnamed.AppointStateColors
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils.buildDateRange
import unnamed.DateUtils.convertDateFormat

/**
 * todayMode switches each row between two layouts. When on, it shows vehicle type and an HH:mm
 * slot in primary colour. When off, it shows the reservation date range and a state-coloured
 * status.
 */
class AppointListAdapter : GaiaBaseQuickAdapter<AppointList, BaseViewHolder>(R.layout.item_appoint_list) {
    /**
     * Read on every bind, so rows already on screen keep their old layout until they are bound
     * again.
     */
    var todayMode = false

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: AppointList) {
        helper.getView<SimpleTxtLineView>(R.id.item_vehicle).apply {
            setContentOrDefault(item.plateNumber)
        }
        helper.getView<SimpleTxtLineView>(R.id.item_vehicle_type).apply {
            // Null parts become empty strings, so with all three null the text is two spaces
            // rather than empty.
            setContentOrDefault("${item.vehicleBrand ?: ""} ${item.vehicleSerial ?: ""} ${item.vehicleType ?: ""}")
            isVisible = todayMode
        }
        helper.getView<SimpleTxtLineView>(R.id.item_reservation_time).apply {
            setContentOrDefault(buildDateRange(item.bookingTimeBegin, item.bookingTimeEnd))
            isVisible = !todayMode
        }
        helper.getView<SimpleTxtLineView>(R.id.item_client).apply {
            setContentOrDefault(item.name)
        }
        helper.getView<SimpleTxtLineView>(R.id.item_phone).apply {
            setContentOrDefault(item.phone)
            // Clearing the icon and listener here matters because a recycled row could still hold
            // a previous row's dial icon and click handler.
            if (item.phone.isNullOrEmpty()) {
                setIconResource(0)
                setIconClickListener {
                }
            } else {
                setIconResource(R.mipmap.ic_phone)
                setIconClickListener {
                    val phone = item.phone ?: ""
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call. FLAG_ACTIVITY_NEW_TASK lets mContext start it even when that
                        // context is not an Activity. Any failure, such as no app handling the
                        // intent, is only logged.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone}"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mContext.startActivity(intent)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
        val project = item.project
        helper.setText(R.id.tv_type, project ?: "未知项目")
        if (!todayMode) {
            // An arrived appointment shows its maintenance state instead, falling back to
            // NOT_MAINTAIN when that is null. Any other state is shown as is, or as empty text
            // when null.
            if (item.state == AppointState.ARRIVED.value) {
                helper.getView<TextView>(R.id.tv_state).text = item.maintenanceState ?: MaintainState.NOT_MAINTAIN.value
            } else {
                helper.setText(R.id.tv_state, item.state ?: "")
            }
        } else {
            // The begin and end times are converted to HH:mm and joined with a hyphen, for example
            // "09:00-10:30".
            val bookingTimeBegin = item.bookingTimeBegin?.convertDateFormat(to = "HH:mm")
            val bookingTimeEnd = item.bookingTimeEnd?.convertDateFormat(to = "HH:mm")
            helper.setText(R.id.tv_state, "${bookingTimeBegin}-${bookingTimeEnd}")
        }
        // Only the MAINTAIN and REPAIR project keys set an icon; any other project leaves the
        // ImageView unchanged.
        if (project == AppointType.MAINTAIN.key) {
            helper.getView<ImageView>(R.id.iv_type).setImageResource(R.mipmap.ic_type_maintain)
        } else if (project == AppointType.REPAIR.key) {
            helper.getView<ImageView>(R.id.iv_type).setImageResource(R.mipmap.ic_type_repaire)
        }
        helper.getView<TextView>(R.id.tv_state).also {
            if (todayMode) {
                it.setTextColor(ContextCompat.getColor(mContext, R.color.primary_c1))
            } else {
                // The colour resource depends on both the state and the maintenance state,
                // matching the text chosen above for arrived appointments.
                val stateColor = AppointStateColors.getStateColor(item.state, item.maintenanceState)
                it.setTextColor(ContextCompat.getColor(mContext, stateColor))
            }
        }
    }
}
