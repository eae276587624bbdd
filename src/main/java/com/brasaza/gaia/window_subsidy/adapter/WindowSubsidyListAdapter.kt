/*
 * Binds each subsidy application row to its views: VIN, a colored status label, plate number,
 * owner name and phone, check time, and, depending on the status, a settle time, a reject reason
 * or a submit button. The screen registers a handler with setCallback. The submit button reaches
 * that handler through showNoMoreView, and passes it the row's model. Every status branch sets the
 * visibility of all three status-dependent views, because recycled rows keep whatever the previous
 * item left.
 */
package com.brasaza.gaia.window_subsidy.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.view.SubsidyListItemView
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyModel
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.SpanUtils
import unnamed.SubsidyAuditStatus

class WindowSubsidyListAdapter: GaiaBaseQuickAdapter<WindowSubsidyModel, BaseViewHolder>(R.layout.view_window_subsidy_list) {
    /**
     * Handler for the submit button, or null to leave taps doing nothing; read back through
     * showNoMoreView.
     */
    private var callback: ((WindowSubsidyModel) -> Unit)? = null

    fun setCallback(f: ((WindowSubsidyModel) -> Unit)?) {
        this.callback = f
    }

    fun showNoMoreView(): ((WindowSubsidyModel) -> Unit)? {
        return callback
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: WindowSubsidyModel?) {
        model?.let {
            val tvVin = helper.getView<TextView>(R.id.tv_win)
            // A null or empty VIN shows as "--" rather than a blank field.
            tvVin?.text = if (it.vin.isNullOrEmpty()) "--" else it.vin

            val tvStatus = helper.getView<TextView>(R.id.tv_status)
            tvStatus?.let { sv ->
                SpanUtils.setSpanText(sv) {
                    // A code that fromCode does not recognize shows an empty label, and the color
                    // falls back to white.
                    this.append(SubsidyAuditStatus.fromCode(it.status)?.label ?: "")
                    this.setForegroundColor(SubsidyAuditStatus.fromCode(it.status)?.color ?: Color.WHITE)
                }
            }
            val viewPlateNumber = helper.getView<SubsidyListItemView>(R.id.view_plate_number)
            viewPlateNumber?.setContent(it.plateNumber)

            val viewVehicleOwner = helper.getView<SubsidyListItemView>(R.id.view_vehicle_owner)
            // Name and phone are joined by a space, and trim drops the leftover space when either
            // side is empty.
            viewVehicleOwner?.setContent("${it.vehicleOwnerName} ${it.vehicleOwnerPhone}".trim())

            val viewCheckTime = helper.getView<SubsidyListItemView>(R.id.view_check_time)
            viewCheckTime?.setContent(DateUtils.toDateTimeText(it.checkTime))

            val viewSettleTime = helper.getView<SubsidyListItemView>(R.id.view_settle_time)
            val viewRejectReason = helper.getView<SubsidyListItemView>(R.id.view_reject_reason)

            val flButtonSubmitCheckInfo = helper.getView<FrameLayout>(R.id.fl_button_submit_check_info)
            val btnSubmitCheckInfo = helper.getView<GaiaButton>(R.id.btn_submit_check_info)


            // Only TO_APPLY shows the submit button, and only SETTLED shows the settle time.
            when (it.status) {
                SubsidyAuditStatus.TO_APPLY.code -> {
                    flButtonSubmitCheckInfo.visibility = View.VISIBLE
                    viewSettleTime.visibility = View.GONE
                    // A status that still allows applying shows the reject reason only if there is
                    // one, for example from an earlier rejection.
                    viewRejectReason.visibility = if (it.rejectReason.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewRejectReason.setContent(it.rejectReason)

                    // Ignore repeated taps within one second
                    var lastClickTime = 0L
                    btnSubmitCheckInfo.setOnClickListener {
                        // For example, a first tap at 5000 ms passes, a tap at 5800 ms is ignored
                        // because 800 is not over 1000, and a tap at 6100 ms passes.
                        if (System.currentTimeMillis() - lastClickTime > 1000) {
                            lastClickTime = System.currentTimeMillis()
                            showNoMoreView()?.invoke(model)
                        }
                    }
                }
                SubsidyAuditStatus.REJECT.code -> {
                    flButtonSubmitCheckInfo.visibility = View.GONE
                    viewSettleTime.visibility = View.GONE
                    viewRejectReason.visibility = View.VISIBLE
                    viewRejectReason.setContent(it.rejectReason)
                }
                SubsidyAuditStatus.SETTLED.code -> {
                    flButtonSubmitCheckInfo.visibility = View.GONE
                    viewSettleTime.visibility = View.VISIBLE
                    viewRejectReason.visibility = View.GONE
                    viewSettleTime.setContent(DateUtils.toDateText(it.settleTime))
                }
                else -> {
                    flButtonSubmitCheckInfo.visibility = View.GONE
                    viewSettleTime.visibility = View.GONE
                    viewRejectReason.visibility = View.GONE
                }
            }
        }
    }
}
