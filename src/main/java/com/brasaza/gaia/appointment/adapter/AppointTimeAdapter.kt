/*
 * Shows bookable time slots as HH:mm ranges with one highlighted slot. Callers set the selection
 * in selectedTime. A slot counts as selected when its begin and end strings equal those of
 * selectedTime. Full slots hide the selector icon and use greyed text.
 */
package com.brasaza.gaia.appointment.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.lihang.ShadowLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils.convertDateFormat

class AppointTimeAdapter : GaiaBaseQuickAdapter<AppointTime, BaseViewHolder>(R.layout.item_appoint_time) {
    /**
     * Compared by time strings rather than identity, so an equal copy counts as selected. Rows
     * change only after they are rebound.
     */
    var selectedTime: AppointTime? = null

    override fun convert(helper: BaseViewHolder, item: AppointTime) {
        val beginTime = item.beginTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "HH:mm")
        val endTime = item.endTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "HH:mm")
        helper.setText(R.id.tv_time, "$beginTime~$endTime")
        helper.getView<View>(R.id.tv_full).apply {
            isVisible = item.isFull()
        }
        // A null item time becomes "", but a null selectedTime gives null, so no slot matches when
        // nothing is selected.
        val selected = (item.beginTime ?: "") == selectedTime?.beginTime && (item.endTime ?: "") == selectedTime?.endTime
        helper.getView<TextView>(R.id.tv_time).apply {
            setTextColor(ContextCompat.getColor(mContext, if (selected) R.color.primary_c1 else R.color.font_g2))
            // This runs after the selected colour is set, so a full slot is always grey even when
            // selected.
            if (item.isFull()){
                setTextColor(ContextCompat.getColor(mContext, R.color.font_g5))
            }

        }
        helper.getView<ImageView>(R.id.iv_select_state).apply {
            isVisible = !item.isFull()
            setImageResource(if (selected) R.drawable.ic_blue_selected else R.drawable.ic_grey_unselected_ring)
        }
        helper.getView<ShadowLayout>(R.id.shadowLayout).apply {
            val parseColor = Color.parseColor(if (selected) "#616770" else "#ffffff")
            setmShadowColor(parseColor)
        }

    }
}
