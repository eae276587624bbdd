/*
 * Binds StepSubsidyModel rows that show the VIN, a colored audit-state label, the plate, the
 * owner, the check time, and per-status settle time, reject reason and submit button. The caller
 * registers a callback with setClickListener. The submit button in a TO_APPLY row reads the
 * callback through showNoMoreView only when clicked, so a listener set after binding still takes
 * effect. Rapid repeat clicks are dropped by a 1000 ms guard.
 */
package com.brasaza.gaia.step_subsidy.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.step_subsidy.model.StepSubsidyModel
import com.brasaza.gaia.view.SubsidyListItemView
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.SpanUtils
import unnamed.SubsidyAuditState

class StepSubsidyListAdapter : GaiaBaseQuickAdapter<StepSubsidyModel, BaseViewHolder>(
    R.layout.view_step_subsidy_list
) {

    /**
     * When this is null, submit clicks do nothing because the call goes through ?.invoke.
     */
    private var clickListener: ((StepSubsidyModel) -> Unit)? = null

    fun setClickListener(f: ((StepSubsidyModel) -> Unit)?) {
        this.clickListener = f
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: StepSubsidyModel?) {

        model?.let {
            val tvNum = helper.getView<TextView>(R.id.tv_steamNo)
            tvNum?.let {
                // A null or empty VIN shows "--".
                tvNum.text = if (model.vin.isNullOrEmpty()) "--" else model.vin
            }

            val tvAuditState = helper.getView<TextView>(R.id.tv_audit_state)
            tvAuditState?.let {
                // The state is resolved twice, once for the label and once for the color. A code
                // that SubsidyAuditState.fromCode does not know gives an empty label and a white
                // color.
                SpanUtils.setSpanText(tvAuditState) {
                    append(
                        SubsidyAuditState.fromCode(model.status)?.getLabel() ?: ""
                    )
                    setForegroundColor(SubsidyAuditState.fromCode(model.status)?.color ?: Color.WHITE)
                }
            }

            val viewNum = helper.getView<SubsidyListItemView>(R.id.view_num)
            viewNum?.let {
                viewNum.setContent(model.plateNumber)
            }

            val viewOwnerMessage =
                helper.getView<SubsidyListItemView>(R.id.view_owner_message)
            viewOwnerMessage?.let {
                // The name and phone are joined by a space and trimmed, so an empty name or phone
                // leaves no edge space.
                viewOwnerMessage.setContent(
                    "${model.vehicleOwnerName} ${model.vehicleOwnerPhone}".trim()
                )
            }

            val viewCheckTime = helper.getView<SubsidyListItemView>(R.id.view_check_time)
            viewCheckTime?.let {
                viewCheckTime.setContent(DateUtils.toDateTimeText(model.checkTime))
            }

            val settleTimeView =
                helper.getView<SubsidyListItemView>(R.id.view_settle_time)
            val rejectReasonView =
                helper.getView<SubsidyListItemView>(R.id.view_reject_reason)

            val bottomButtonView =
                helper.getView<FrameLayout>(R.id.frame_submit_check_info)
            val submitBtn = helper.getView<GaiaButton>(R.id.btn_submit_check_info)


            // Every branch sets all three visibilities, because a reused row would otherwise keep
            // views shown for an earlier item.
            when (model.status) {
                SubsidyAuditState.TO_APPLY.getCode() -> {
                    bottomButtonView.visibility = View.VISIBLE
                    settleTimeView.visibility = View.GONE
                    // In this state the reject reason appears only when it is non-empty.
                    rejectReasonView.visibility =
                        if (model.rejectReason.isNullOrEmpty()) View.GONE else View.VISIBLE
                    rejectReasonView.setContent(model.rejectReason)
                    // A new listener replaces the old one on every bind, and lastClickTime starts
                    // at 0, so the first click is always accepted.
                    submitBtn.setOnClickListener(object : View.OnClickListener {
                        private var lastClickTime: Long = 0
                        override fun onClick(v: View?) {
                            val time = System.currentTimeMillis()
                            // The gap must be more than 1000 ms. After an accepted click at t, a
                            // click at t+800 or t+1000 is ignored and one at t+1200 is accepted.
                            if (time - lastClickTime > 1000) {
                                lastClickTime = time
                                showNoMoreView()?.invoke(model)
                            }
                        }
                    })

                }
                SubsidyAuditState.REJECT.getCode() -> {
                    bottomButtonView.visibility = View.GONE
                    settleTimeView.visibility = View.GONE
                    // Rejected rows always show the reason view, even when the reason is empty.
                    rejectReasonView.visibility = View.VISIBLE
                    rejectReasonView.setContent(model.rejectReason)
                }
                SubsidyAuditState.SETTLED.getCode() -> {
                    bottomButtonView.visibility = View.GONE
                    settleTimeView.visibility = View.VISIBLE
                    rejectReasonView.visibility = View.GONE
                    // The settle time is shown as date-only text, while the check time above uses
                    // date-time text.
                    settleTimeView.setContent(DateUtils.toDateText(model.settleTime))
                }

                else -> {
                    // Any other status hides the button, the settle time and the reject reason.
                    bottomButtonView.visibility = View.GONE
                    settleTimeView.visibility = View.GONE
                    rejectReasonView.visibility = View.GONE
                }
            }


        }

    }

    /**
     * Returns the current callback, or null if none is set.
     */
    fun showNoMoreView() = clickListener
}
