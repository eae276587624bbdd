/*
 * Fills each row of a repair-subsidy task list from a FixSubsidyModel, showing its VIN, status
 * label and colour, plate, owner and check time. The status code then decides which of three parts
 * are visible: the settle time, the reject reason and the operation area holding the submit
 * button. A listener registered through setClickListener is kept in a field. showNoMoreView reads
 * it when the submit button is clicked, and the button only responds for rows whose status is
 * TO_APPLY.
 */
package com.brasaza.gaia.fix_subsidy.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyModel
import com.brasaza.gaia.view.SubsidyListItemView
import unnamed.TaskStatus
import unnamed.SpanUtils.setSpanText
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText

class FixSubsidyListAdapter :
    GaiaBaseQuickAdapter<FixSubsidyModel, BaseViewHolder>(R.layout.view_fix_subsidy_list) {

    /**
     * Null until set; while null, submit clicks do nothing.
     */
    private var clickListener: ((FixSubsidyModel) -> Unit)? = null

    fun setClickListener(clickListener: ((FixSubsidyModel) -> Unit)?) {
        this.clickListener = clickListener
    }

    /**
     * Returns the stored listener and does not touch any view. The submit button reads the
     * listener through this method at click time, so a listener set after the rows were bound
     * still receives clicks.
     */
    fun showNoMoreView(): ((FixSubsidyModel) -> Unit)? {
        return clickListener
    }


    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: FixSubsidyModel?) {
        // A null model leaves the row unchanged, so it keeps whatever the recycled view last
        // showed.
        model?.let { item ->
            helper.getView<TextView>(R.id.tv_title).let {
                // A null or empty VIN is shown as "--".
                it?.text = if (item.vin.isNullOrEmpty()) "--" else item.vin
            }

            helper.getView<TextView>(R.id.tv_status).let {
                it?.let { textView ->
                    setSpanText(textView) {
                        // An unknown code gives a null status, so the label is empty and the
                        // fallback colour is used.
                        val taskStatus = TaskStatus.fromCode(item.status)
                        append(taskStatus?.label() ?: "")
                        setForegroundColor(taskStatus?.color() ?: -1)
                    }
                }
            }

            // 车牌号码
            helper.getView<SubsidyListItemView>(R.id.view_plate_number).let {
                it?.setContent(item.plateNumber)
            }

            helper.getView<SubsidyListItemView>(R.id.view_owner_info).let {
                // trim removes the joining space when one part is empty; for example, owner "A"
                // with phone "" gives "A " and then "A".
                it?.setContent("${item.vehicleOwnerName} ${item.vehicleOwnerPhone}".trim())
            }

            // 检修时间
            helper.getView<SubsidyListItemView>(R.id.view_check_time).let {
                it?.setContent(item.checkTime.toDateTimeText())
            }

            // 领取时间
            val viewSettleTime = helper.getView<SubsidyListItemView>(R.id.view_settle_time)

            // 驳回原因
            val viewRejectReason = helper.getView<SubsidyListItemView>(R.id.view_reject_reason)

            val llOperation = helper.getView<FrameLayout>(R.id.ll_operation)
            val btnSubmitCheckInfo = helper.getView<GaiaButton>(R.id.btn_submit_check_info)

            // Every branch sets the visibility of all three views because rows are recycled, and a
            // view left visible by an earlier item would otherwise stay shown.
            when (item.status) {
                TaskStatus.TO_APPLY.code() -> {
                    llOperation.visibility = View.VISIBLE
                    viewSettleTime.visibility = View.GONE
                    // Unlike REJECT, this branch shows the reason only when one exists.
                    viewRejectReason.visibility =
                        if (item.rejectReason.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewRejectReason.setContent(item.rejectReason)
                    // 1 秒内的重复点击不响应
                    var lastClickTime = 0L
                    btnSubmitCheckInfo.setOnClickListener {
                        // Example: a click at 5000 ms is accepted and stored; a click at 5800 ms
                        // is ignored because 800 is not above 1000; a click at 6100 ms is
                        // accepted.
                        if (System.currentTimeMillis() - lastClickTime > 1000L) {
                            lastClickTime = System.currentTimeMillis()
                            showNoMoreView()?.invoke(item)
                        }
                    }
                }

                TaskStatus.REJECT.code() -> {
                    llOperation.visibility = View.GONE
                    viewSettleTime.visibility = View.GONE
                    viewRejectReason.visibility = View.VISIBLE
                    viewRejectReason.setContent(item.rejectReason)
                }

                TaskStatus.SETTLED.code() -> {
                    llOperation.visibility = View.GONE
                    viewSettleTime.visibility = View.VISIBLE
                    viewRejectReason.visibility = View.GONE
                    viewSettleTime.setContent(item.settleTime.toDateText())
                }

                else -> {
                    llOperation.visibility = View.GONE
                    viewSettleTime.visibility = View.GONE
                    viewRejectReason.visibility = View.GONE
                }
            }
        }
    }
}
