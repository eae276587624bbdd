/*
 * Binds each RepairSubsidyModel to a list row. The VIN, a colored status label, the plate, the
 * owner and the check time are always filled. The item's status code then decides which of three
 * parts are shown: the submit block, the settle-time field and the reject-reason field. The submit
 * button is the only interactive part, and it calls the callback stored by setItemClickListener,
 * which convert reads through showNoMoreView when the tap happens.
 */
package com.brasaza.gaia.repair_subsidy.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyModel
import com.brasaza.gaia.view.SubsidyListItemView
import unnamed.ClueStatus
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.SpanUtils.setSpanText
import unnamed.singleClick
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText

class RepairSubsidyListAdapter : GaiaBaseQuickAdapter<RepairSubsidyModel, BaseViewHolder>(
    R.layout.view_repair_list
) {

    /**
     * When this is null, submit taps on to-apply rows do nothing, because the call goes through a
     * safe invoke.
     */
    private var itemClickListener: ((RepairSubsidyModel) -> Unit)? = null

    fun setItemClickListener(itemClickListener: ((RepairSubsidyModel) -> Unit)?) {
        this.itemClickListener = itemClickListener
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: RepairSubsidyModel?) {
        // A null model skips binding entirely, so the recycled holder keeps whatever the previous
        // row showed.
        model?.let { item ->
            helper.getView<TextView>(R.id.tv_vin)?.let {
                // A null or empty VIN shows "--" instead of a blank field.
                it.text = if (item.vin.isNullOrEmpty()) "--" else item.vin
            }
            helper.getView<TextView>(R.id.tv_status)?.let { tv_status->
                tv_status.setSpanText {
                    // A status code that ClueStatus does not recognize gives an empty label drawn
                    // in white.
                    append(ClueStatus.fromCode(item.status)?.getLabel() ?: "")
                    setForegroundColor(
                        ClueStatus.fromCode(item.status)?.getColor() ?: Color.WHITE
                    )
                }
            }
            helper.getView<SubsidyListItemView>(R.id.view_plate_number)
                ?.setContent(item.plateNumber)
            helper.getView<SubsidyListItemView>(R.id.view_owner)
                ?.setContent("${item.vehicleOwnerName} ${item.vehicleOwnerPhone}".trim())
            helper.getView<SubsidyListItemView>(R.id.view_check_time)
                ?.setContent(item.checkTime.toDateTimeText())
            val settleTimeView =
                helper.getView<SubsidyListItemView>(R.id.view_settle_time)
            val rejectReasonView =
                helper.getView<SubsidyListItemView>(R.id.view_reject_reason)
            val submitView = helper.getView<FrameLayout>(R.id.ll_submit_info)
            val submitBtn = helper.getView<GaiaButton>(R.id.btn_submit_check_info)
            // Every branch sets the visibility of all three parts, because holders are reused and
            // would otherwise keep the last row's layout. Unknown codes hide all three.
            when (item.status) {
                ClueStatus.TO_APPLY.getCode() -> {
                    submitView.visibility = View.VISIBLE
                    settleTimeView.visibility = View.GONE
                    // For to-apply rows the reject reason appears only when it has text, while
                    // REJECT rows always show the field.
                    rejectReasonView.visibility = if (item.rejectReason.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    rejectReasonView.setContent(item.rejectReason)
                    // The listener is looked up when the tap happens, not when the row is bound,
                    // so a later setItemClickListener call still applies to rows already on
                    // screen.
                    submitBtn.singleClick {
                        showNoMoreView()?.invoke(item)
                    }
                }
                ClueStatus.REJECT.getCode() -> {
                    submitView.visibility = View.GONE
                    settleTimeView.visibility = View.GONE
                    rejectReasonView.visibility = View.VISIBLE
                    rejectReasonView.setContent(item.rejectReason)
                }
                ClueStatus.SETTLED.getCode() -> {
                    submitView.visibility = View.GONE
                    settleTimeView.visibility = View.VISIBLE
                    rejectReasonView.visibility = View.GONE
                    settleTimeView.setContent(item.settleTime.toDateText())
                }
                else -> {
                    submitView.visibility = View.GONE
                    settleTimeView.visibility = View.GONE
                    rejectReasonView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns the stored callback, which may be null.
     */
    fun showNoMoreView() = itemClickListener
}
