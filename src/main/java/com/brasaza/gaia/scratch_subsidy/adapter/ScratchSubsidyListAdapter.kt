/*
 * Binds one scratch-subsidy record per list row: VIN, colored status, plate number, owner, check
 * time, and, depending on the status code, a settle time, a reject reason or a submit button. The
 * host registers a callback with setOnItemClick. The submit button reads that callback through
 * showNoMoreView only when it is clicked, so setting or clearing it later also affects rows that
 * are already bound.
 */
package com.brasaza.gaia.scratch_subsidy.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyModel
import com.brasaza.gaia.view.SubsidyListItemView
import unnamed.ProcessStatus
import unnamed.SpanUtils
import unnamed.DateUtils

class ScratchSubsidyListAdapter : GaiaBaseQuickAdapter<ScratchSubsidyModel, BaseViewHolder>(R.layout.view_scratch_subsidy_list) {
    /**
     * Null until setOnItemClick is called; while it is null, submit clicks pass the debounce but
     * do nothing.
     */
    private var onItemClick: ((model: ScratchSubsidyModel) -> Unit)? = null

    fun setOnItemClick(callback: ((model: ScratchSubsidyModel) -> Unit)?) {
        onItemClick = callback
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: ScratchSubsidyModel?) {
        // A null model returns before any view is touched, so the recycled row keeps its previous
        // contents.
        model ?: return
        //设置默认值
        helper.getView<TextView>(R.id.tv_order_no)
            ?.apply {
                // A null VIN and an empty VIN both show "--".
                text = if (model.vin.isNullOrEmpty()) "--" else model.vin
            }
        helper.getView<TextView>(R.id.tv_status)?.apply {
            SpanUtils.setSpanText(this) {
                // A status code that ProcessStatus does not map gives an empty label in white.
                append(ProcessStatus.fromCode(model.status)?.label ?: "")
                setForegroundColor(ProcessStatus.fromCode(model.status)?.color ?: Color.WHITE)
            }
        }

        helper.getView<SubsidyListItemView>(R.id.view_subsidy_plate_num)?.apply {
            setContent(model.plateNumber)
        }

        helper.getView<SubsidyListItemView>(R.id.view_subsidy_customer)?.apply {
            // trim removes the joining space when either part is empty, so an empty name leaves
            // only the phone.
            setContent("${model.vehicleOwnerName} ${model.vehicleOwnerPhone}".trim())
        }

        helper.getView<SubsidyListItemView>(R.id.view_check_time)?.apply {
            setContent(DateUtils.toDateTimeText(model.checkTime))
        }
        val settleTimeView =
            helper.getView<SubsidyListItemView>(R.id.view_settle_time)
        val rejectReasonView =
            helper.getView<SubsidyListItemView>(R.id.view_reject_reason)
        val bottomButtonView =
            helper.getView<FrameLayout>(R.id.fl_notice)
        val submitBtn =
            helper.getView<GaiaButton>(R.id.btn_submit_check_info)
        // Every branch sets the visibility of all three optional views, because rows are recycled
        // and an untouched view would keep the previous record's state.
        when (model.status) {
            ProcessStatus.TO_APPLY.code -> {
                bottomButtonView.visibility = View.VISIBLE
                settleTimeView.visibility = View.GONE
                if (model.rejectReason.isNullOrEmpty()) {
                    rejectReasonView.visibility = View.GONE
                } else {
                    rejectReasonView.visibility = View.VISIBLE
                }
                rejectReasonView.setContent(model.rejectReason)
                // time of the last accepted click on this item's button, for debouncing
                var lastClickTime = 0L
                submitBtn.setOnClickListener {
                    val current = System.currentTimeMillis()
                    // lastClickTime starts at 0, so the first click passes. An accepted click at
                    // 5000 ms blocks one at 5800 ms (800 ≤ 1000) but not one at 6100 ms. The
                    // variable is created on each bind, so rebinding the row resets it.
                    if (current - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis()
                        showNoMoreView()?.invoke(model)
                    }
                }
            }
            ProcessStatus.REJECT.code -> {
                bottomButtonView.visibility = View.GONE
                settleTimeView.visibility = View.GONE
                rejectReasonView.visibility = View.VISIBLE
                rejectReasonView.setContent(model.rejectReason)
            }
            ProcessStatus.SETTLED.code -> {
                bottomButtonView.visibility = View.GONE
                settleTimeView.visibility = View.VISIBLE
                rejectReasonView.visibility = View.GONE
                settleTimeView.setContent(DateUtils.toDateText(model.settleTime))
            }
            else -> {
                bottomButtonView.visibility = View.GONE
                settleTimeView.visibility = View.GONE
                rejectReasonView.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the registered callback or null; the submit listener calls the result with the row's
     * model.
     */
    fun showNoMoreView(): ((model: ScratchSubsidyModel) -> Unit)? {
        return onItemClick
    }
}
