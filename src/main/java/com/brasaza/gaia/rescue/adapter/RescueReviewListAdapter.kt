/*
 * Renders an AuditRecord as a timeline entry in the review history. auditStatus picks the label
 * and the ring icon. The optional clue-status and reject-reason views are shown only when their
 * fields are non-null. The auditor line is hidden while the review is RUNNING, and the submitter
 * line is always shown. Timeline connectors and top padding follow layoutPosition and data.size,
 * the same way as in RescueOperateAdapter. Each visibility is set in both directions, because rows
 * are recycled.
 */
package com.brasaza.gaia.rescue.adapter

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.AuditRecord
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.StringUtils
import unnamed.ViewUtils

class RescueReviewListAdapter :
    GaiaBaseQuickAdapter<AuditRecord, BaseViewHolder>(R.layout.item_rescue_review_record) {
    override fun convert(helper: BaseViewHolder, item: AuditRecord) {
        val tvType = helper.getView<TextView>(R.id.tv_type)
        val imgRing = helper.getView<ImageView>(R.id.img_ring)
        // 审核结果
        when (item.auditStatus) {
            "PASS" -> {
                tvType.text = "审核通过"
                imgRing.setImageResource(R.mipmap.ic_rescue_review_pass)
            }

            "NOT_PASS" -> {
                tvType.text = "已驳回"
                imgRing.setImageResource(R.mipmap.ic_rescue_review_reject)
            }

            "RUNNING" -> {
                tvType.text = "待审核"
                imgRing.setImageResource(R.mipmap.ic_rescue_review_pending)
            }

            else -> {
                // Resource id 0 clears the ring image for any status other than PASS, NOT_PASS and
                // RUNNING, including null.
                imgRing.setImageResource(0)
            }
        }
        // 处理后的线索状态如果为空就不显示
        if (item.clueStatus == null) {
            // Hides the whole view_handle_change_status group, not just tv_clue_status.
            helper.getView<View>(R.id.view_handle_change_status).visibility = View.GONE
        } else {
            helper.getView<View>(R.id.view_handle_change_status).visibility = View.VISIBLE
            // labelOf can yield null for an unrecognised stage, which is shown as "--". The colour
            // is still taken from colorOf.
            helper.setText(
                R.id.tv_clue_status,
                FollowStage.labelOf(item.clueStatus) ?: "--"
            )
            helper.setTextColor(
                R.id.tv_clue_status,
                FollowStage.colorOf(item.clueStatus)
            )
        }

        // 驳回原因，不为空就显示
        if (item.rejectType == null) {
            helper.getView<View>(R.id.tv_content).visibility = View.GONE
        } else {
            helper.getView<View>(R.id.tv_content).visibility = View.VISIBLE
            // With reason-type text X and rejectReason Y this gives "驳回原因：X：Y". An empty or null
            // rejectReason drops the second separator, giving "驳回原因：X".
            helper.setText(
                R.id.tv_content,
                "驳回原因：" + RescueTextHelper.getRejectReasonText(item.rejectType) + (if (item.rejectReason.isNullOrEmpty()) "" else "：" + item.rejectReason)
            )
            helper.setTextColor(R.id.tv_content, mContext.getColor(R.color.red_2))
        }
        // 审核人，审核状态为“待审核”时隐藏
        val isReviewing = item.auditStatus == "RUNNING"
        // Any status other than RUNNING, including null or an unknown value, shows the auditor
        // line.
        if (isReviewing) {
            helper.getView<View>(R.id.tv_review_person).visibility = View.GONE
        } else {
            helper.getView<View>(R.id.tv_review_person).visibility = View.VISIBLE
            val auditor = item.auditor
            val auditTime = item.auditTime
            // If either half is present, the missing half becomes "--". A null auditor with a time
            // gives "--  <formatted time>", with two spaces. Only when both are missing does it
            // collapse to a single "--".
            val reviewText = if (!auditor.isNullOrEmpty() || !auditTime.isNullOrEmpty()) {
                "${StringUtils.valueOrFallback(auditor, "--")}  ${StringUtils.valueOrFallback(auditTime?.let { DateUtils.toDateTimeText(it) }, "--")}"
            } else {
                "--"
            }
            helper.setText(R.id.tv_review_person, "审核人：" + reviewText)
        }

        // 提交人
        val submitter = item.submitter
        val submitTime = item.submitTime
        // Same rule as the auditor text, but this line is shown for every status, including
        // RUNNING.
        val submitterText =
            if (!submitter.isNullOrEmpty() || !submitTime.isNullOrEmpty()) {
                "${StringUtils.valueOrFallback(submitter, "--")}  ${StringUtils.valueOrFallback(submitTime?.let { DateUtils.toDateTimeText(it) }, "--")}"
            } else {
                "--"
            }
        helper.setText(R.id.tv_submit_person, "提交人：$submitterText")

        // 时间轴连线：第一项隐藏上方连线，最后一项隐藏下方连线
        val position = helper.layoutPosition
        // With a single record, position 0 equals data.size - 1, so both connectors are hidden.
        helper.getView<View>(R.id.view_line)?.let { ViewUtils.setVisible(it, position > 0) }
        helper.getView<View>(R.id.view_line_bottom)
            ?.let { ViewUtils.setVisible(it, position != data.size - 1) }
        // 第一项顶部留出 10dp 间距
        if (0 == position) {
            // The 10 dp gap is converted to pixels, e.g. 30 px at density 3.0. The else branch
            // clears it on reused views.
            helper.itemView.setPadding(
                0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    mContext.resources.displayMetrics
                ).toInt(),
                0,
                0
            )
        } else {
            helper.itemView.setPadding(0, 0, 0, 0)
        }
    }
}
