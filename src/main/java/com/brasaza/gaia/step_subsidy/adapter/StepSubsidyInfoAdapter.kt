/*
 * Binds one SubsidyInfo into a subsidy tips row: the service period, a status badge, the remaining
 * days and the remaining amount. The base adapter calls convert for each row and may reuse a row's
 * views for another item. Badge styling runs only while AppHelper.context is non-null. When the
 * context is null, or the status matches no branch, only the label text changes, and the icon,
 * text color and background tint stay as the reused views last had them. A null item leaves every
 * view as it was.
 */
package com.brasaza.gaia.step_subsidy.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.model.SubsidyInfo
import unnamed.AppHelper
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.NumberUtils
import unnamed.ServiceStatusLabel
import unnamed.StringUtils

class StepSubsidyInfoAdapter :
    GaiaBaseQuickAdapter<SubsidyInfo, BaseViewHolder>(R.layout.view_stem_subsidy_tips) {

    /**
     * Each part looks up its own view and writes it directly. Remaining days are rounded to 0
     * decimals and remaining amount to 2 before the unit is appended, and both fall back to "--"
     * through StringUtils.valueOrFallback.
     */
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, info: SubsidyInfo?) {
        // A null item skips all binding, so a reused row keeps the previous item's text.
        info?.let {
            //服务期
            helper.getView<TextView>(R.id.tv_time)?.let { view ->
                val startTime = it.serviceStart?.let { time ->
                    DateUtils.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")
                } ?: ""
                // Start and end are each converted from "yyyy-MM-dd'T'HH:mm:ssZ" to "yyyy.MM.dd"
                // on their own. A missing end becomes an empty string, so the text ends in "- "
                // with nothing after it.
                val endTime = it.serviceEnd?.let { time ->
                    DateUtils.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")
                } ?: ""
              view.text = "服务期: $startTime - $endTime"
            }
            //状态
            helper.getView<TextView>(R.id.img_status).let { statusView ->
                statusView.text = ServiceStatusLabel.toLabel(it.status)
                // The status label is set above this check, so it updates even when the styling
                // below is skipped.
                if (AppHelper.context != null) {
                    // Each branch sets the icon, the text color and a lighter tint of that color
                    // as the badge background. The branches differ only in drawable, color and
                    // alpha.
                    when (it.status) {
                        "PENDING" -> {
                            val drawablePending = AppHelper.context?.resources?.getDrawable(
                                R.mipmap.ic_subsidy_status_invalid,
                                null
                            )
                            // setCompoundDrawables draws the drawable within its own bounds, so a
                            // drawable without bounds would not show. The minimum size is used as
                            // the bounds.
                            drawablePending?.setBounds(
                                0,
                                0,
                                drawablePending.minimumWidth,
                                drawablePending.minimumHeight
                            )
                            statusView.setCompoundDrawables(drawablePending, null, null, null)
                            // The background must be a GradientDrawable for the cast below. Its
                            // fill is the text color at 5% alpha.
                            statusView.setTextColor(AppHelper.context!!.getColor(R.color.primary_c1))
                            (statusView.background as GradientDrawable).setColor(
                                AppHelper.applyAlpha(
                                    AppHelper.context!!.getColor(R.color.primary_c1),
                                    0.05f
                                )
                            )
                        }
                        "VALID" -> {
                            val drawableValid = AppHelper.context?.resources?.getDrawable(
                                R.mipmap.ic_subsidy_status_valid,
                                null
                            )
                            drawableValid?.setBounds(
                                0,
                                0,
                                drawableValid.minimumWidth,
                                drawableValid.minimumHeight
                            )
                            statusView.setCompoundDrawables(drawableValid, null, null, null)
                            // Valid uses green, at the same 5% alpha as pending.
                            statusView.setTextColor(AppHelper.context!!.getColor(R.color.green))
                            (statusView.background as GradientDrawable).setColor(
                                AppHelper.applyAlpha(
                                    AppHelper.context!!.getColor(R.color.green),
                                    0.05f
                                )
                            )
                        }
                        "ABOLISHED" -> {
                            val drawableInvalid = AppHelper.context?.resources?.getDrawable(
                                R.mipmap.ic_subsidy_status_cancel,
                                null
                            )
                            drawableInvalid?.setBounds(
                                0,
                                0,
                                drawableInvalid.minimumWidth,
                                drawableInvalid.minimumHeight
                            )
                            statusView.setCompoundDrawables(drawableInvalid, null, null, null)
                            // Abolished uses font_g4 at 15% alpha, a stronger tint than the 5%
                            // used by pending and valid.
                            statusView.setTextColor(AppHelper.context!!.getColor(R.color.font_g4))
                            (statusView.background as GradientDrawable).setColor(
                                AppHelper.applyAlpha(
                                    AppHelper.context!!.getColor(R.color.font_g4),
                                    0.15f
                                )
                            )
                        }
                        "SERVICE_TERMINATION_SURRENDER",
                        "SERVICE_TERMINATION_EXPIRE",
                        "SERVICE_TERMINATION_SETTLEMENT",
                        "SERVICE_TERMINATION" -> {
                            // All four termination codes share this branch, so they look alike and
                            // differ only in the label from ServiceStatusLabel.
                            val drawableFinish = AppHelper.context?.resources?.getDrawable(
                                R.mipmap.ic_subsidy_status_finish,
                                null
                            )
                            drawableFinish?.setBounds(
                                0,
                                0,
                                drawableFinish.minimumWidth,
                                drawableFinish.minimumHeight
                            )
                            statusView.setCompoundDrawables(drawableFinish, null, null, null)
                            // Same color and 15% alpha as abolished; only the icon differs.
                            statusView.setTextColor(AppHelper.context!!.getColor(R.color.font_g4))
                            (statusView.background as GradientDrawable).setColor(
                                AppHelper.applyAlpha(
                                    AppHelper.context!!.getColor(R.color.font_g4),
                                    0.15f
                                )
                            )
                        }
                    }
                }
            }
            //剩余时长
            helper.getView<TextView>(R.id.tv_of_days).text = StringUtils.valueOrFallback(
                StringUtils.appendUnitIfPresent(
                    NumberUtils.roundString(it.remainSubsidyInterval, 0),
                    "天"
                ),
                "--"
            )
            //剩余金额
            helper.getView<TextView>(R.id.tv_of_money).text = StringUtils.valueOrFallback(
                StringUtils.appendUnitIfPresent(
                    NumberUtils.roundString(it.remainSubsidyAmount, 2),
                    "元"
                ),
                "--"
            )
        }
    }
}
