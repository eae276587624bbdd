/*
 * Binds one subsidy record per list row: VIN, a status label coloured from SubsidyStatus, plate,
 * owner and check time, then per-status visibility of the settle time, reject reason and submit
 * button. Only rows in TO_APPLY status get a submit button, which hands that row's model to
 * onItemClick through a one-second click throttle. Because view holders are reused across rows,
 * each status branch sets all three visibilities rather than relying on layout defaults.
 */
package com.brasaza.gaia.discount_subsidy.adapter

import android.annotation.SuppressLint
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyModel
import com.brasaza.gaia.view.SubsidyListItemView
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.SubsidyStatus
import unnamed.SpanUtils.setSpanText
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText

class DiscountSubsidyListAdapter :
    GaiaBaseQuickAdapter<DiscountSubsidyModel, BaseViewHolder>(R.layout.view_discount_subsidy_list) {

    /**
     * Set by the adapter's owner; while null, submit clicks do nothing.
     */
    var onItemClick: ((DiscountSubsidyModel) -> Unit)? = null

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: DiscountSubsidyModel?) {
        if (model == null) return
        helper.getView<TextView>(R.id.tv_vin)?.apply {
            // "--" shows for a null or empty VIN.
            text = if (model.vin.isNullOrEmpty()) "--" else model.vin
        }
        helper.getView<TextView>(R.id.tv_status)?.apply {
            setSpanText {
                // An unknown status code gives an empty label and colour -1, which as an Android
                // colour int is opaque white.
                append((SubsidyStatus.fromCode(model.status)?.label) ?: "")
                setForegroundColor((SubsidyStatus.fromCode(model.status)?.color) ?: -1)
            }
        }
        helper.getView<SubsidyListItemView>(R.id.view_plate_number)?.setContent(model.plateNumber)
        helper.getView<SubsidyListItemView>(R.id.view_owner)
            ?.setContent((model.vehicleOwnerName + " " + model.vehicleOwnerPhone).trim())
        helper.getView<SubsidyListItemView>(R.id.view_check_time)
            ?.setContent(model.checkTime.toDateTimeText())

        val settleTimeView = helper.getView<SubsidyListItemView>(R.id.view_settle_time)
        val rejectReasonView = helper.getView<SubsidyListItemView>(R.id.view_reject_reason)
        val bottomButtonView = helper.getView<FrameLayout>(R.id.frame_layout_btn)
        val submitBtn = helper.getView<GaiaButton>(R.id.btn_submit_check_info)
        // Every branch sets all three views, so a reused holder never keeps the previous row's
        // button or reason.
        when (model.status) {
            SubsidyStatus.TO_APPLY.code -> {
                bottomButtonView.isVisible = true
                settleTimeView.isVisible = false
                // A TO_APPLY row shows a reason only if it has one; REJECT always shows the reason
                // view, even when empty.
                rejectReasonView.isVisible = !model.rejectReason.isNullOrEmpty()
                rejectReasonView.setContent(model.rejectReason)

                // Ignore repeated clicks within one second
                var lastClickTime = 0L
                submitBtn.setOnClickListener {
                    if (System.currentTimeMillis() - lastClickTime > 1000L) {
                        lastClickTime = System.currentTimeMillis()
                        onItemClick?.invoke(model)
                    }
                }
            }
            SubsidyStatus.REJECT.code -> {
                bottomButtonView.isVisible = false
                settleTimeView.isVisible = false
                rejectReasonView.isVisible = true
                rejectReasonView.setContent(model.rejectReason)
            }
            SubsidyStatus.SETTLED.code -> {
                bottomButtonView.isVisible = false
                settleTimeView.isVisible = true
                rejectReasonView.isVisible = false
                // Settle time shows only the date, while check time above shows date and time.
                settleTimeView.setContent(model.settleTime.toDateText())
            }
            else -> {
                // Any other status shows none of the three optional views.
                bottomButtonView.isVisible = false
                settleTimeView.isVisible = false
                rejectReasonView.isVisible = false
            }
        }
    }
}
