/*
 * Fills one list row per SearchVehicleSubsidy. It shows the service period, a status badge and up
 * to three remaining-subsidy lines. The status string picks the badge's icon, text color and
 * background tint. Each subsidy line is shown only when its list in serviceContent is non-null,
 * and buildRemainSubsidyText joins the list entries into that line. Rows are recycled, so convert
 * sets visibility both ways for every row it fills.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.RemainSubsidyKeyValue
import com.brasaza.gaia.search_info.model.SearchVehicleSubsidy
import unnamed.AppHelper
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.ServiceStatusLabel
import unnamed.ViewUtils
import unnamed.DateUtils.convertDateFormat

/**
 * The row layout must contain tv_time, img_status, tv_remind_count, tv_remind_days and
 * tv_single_max_amount, since convert looks each one up by id.
 */
class SearchVehicleSubsidyAlertAdapter :
        GaiaBaseQuickAdapter<SearchVehicleSubsidy, BaseViewHolder>(R.layout.view_search_vehicle_subsidy_alert_list_item) {

    /**
     * Lint is suppressed because every row text is built by concatenating literal Chinese labels
     * with values.
     */
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchVehicleSubsidy?) {
        // A null item leaves the row untouched. A null start or end date leaves that side blank,
        // so both missing gives "服务期:  - ".
        if (item != null) {
            //服务期
            helper.getView<TextView>(R.id.tv_time)?.text =
                    "服务期: ${item.serviceStart?.let { 
                        t -> t.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd") } ?: ""} - ${item.serviceEnd?.let { 
                        t -> t.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd") } ?: ""}"

            //生效状态
            helper.getView<TextView>(R.id.img_status).apply {
                // The label text is set before the context check, so it is applied even when
                // AppHelper.context is null.
                text = ServiceStatusLabel.toLabel(item.status)
            }

            //根据不同的状态展示不同的样式
            AppHelper.context?.let {
                // The when has no else branch, so a status not listed here changes no icon or
                // color. The badge keeps whatever styling it was last given.
                when (item.status) {
                    "PENDING" -> {
                        val drawable = AppHelper.context?.resources?.getDrawable(R.mipmap.ic_subsidy_status_invalid, null)
                        // setCompoundDrawables draws nothing unless the drawable has bounds, so
                        // they are set to its minimum size first.
                        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        //待生效
                        helper.getView<TextView>(R.id.img_status).setCompoundDrawables(drawable, null, null, null)
                        // The badge background is cast to GradientDrawable, so img_status must
                        // have a shape drawable as its background. Any other background makes this
                        // cast throw.
                        helper.getView<TextView>(R.id.img_status).setTextColor(AppHelper.context!!.getColor(R.color.primary_c1))
                        ((helper.getView<TextView>(R.id.img_status).background) as GradientDrawable).setColor(
                                AppHelper.applyAlpha(AppHelper.context!!.getColor(R.color.primary_c1), 0.05f)
                        )
                    }
                    "VALID" -> {
                        // VALID uses the valid icon and green for both the text and the tint. The
                        // tint gets the same 0.05 alpha factor as PENDING.
                        val drawable = AppHelper.context?.resources?.getDrawable(R.mipmap.ic_subsidy_status_valid, null)
                        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        //有效
                        helper.getView<TextView>(R.id.img_status).setCompoundDrawables(drawable, null, null, null)
                        helper.getView<TextView>(R.id.img_status).setTextColor(AppHelper.context!!.getColor(R.color.green))
                        ((helper.getView<TextView>(R.id.img_status).background) as GradientDrawable).setColor(
                                AppHelper.applyAlpha(AppHelper.context!!.getColor(R.color.green), 0.05f)
                        )
                    }
                    "ABOLISHED" -> {//失效
                        // ABOLISHED uses grey font_g4 with a 0.15 factor instead of 0.05.
                        val drawable = AppHelper.context?.resources?.getDrawable(R.mipmap.ic_subsidy_status_cancel, null)
                        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        //无效
                        helper.getView<TextView>(R.id.img_status).setCompoundDrawables(drawable, null, null, null)
                        helper.getView<TextView>(R.id.img_status).setTextColor(AppHelper.context!!.getColor(R.color.font_g4))
                        ((helper.getView<TextView>(R.id.img_status).background) as GradientDrawable).setColor(
                                AppHelper.applyAlpha(AppHelper.context!!.getColor(R.color.font_g4), 0.15f)
                        )
                    }
                    "SERVICE_TERMINATION_SURRENDER", "SERVICE_TERMINATION_EXPIRE",
                    "SERVICE_TERMINATION_SETTLEMENT", "SERVICE_TERMINATION" -> {
                        // All four termination statuses share this branch. They get the finish
                        // icon but the same grey styling as ABOLISHED.
                        val drawable = AppHelper.context?.resources?.getDrawable(R.mipmap.ic_subsidy_status_finish, null)
                        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        //无效
                        helper.getView<TextView>(R.id.img_status).setCompoundDrawables(drawable, null, null, null)
                        helper.getView<TextView>(R.id.img_status).setTextColor(AppHelper.context!!.getColor(R.color.font_g4))
                        ((helper.getView<TextView>(R.id.img_status).background) as GradientDrawable).setColor(
                                AppHelper.applyAlpha(AppHelper.context!!.getColor(R.color.font_g4), 0.15f)
                        )
                    }
                }
            }


            //剩余补贴次数
            if (item.serviceContent?.remainSubsidyCount == null) {
                // A non-empty check is not done here. An empty list still shows the line with only
                // its label, "剩余补贴次数：".
                helper.getView<TextView>(R.id.tv_remind_count)?.apply {
                    ViewUtils.setVisible(this, false)
                }
            } else {
                // The line is made visible again because a recycled row may have hidden it for an
                // earlier item.
                helper.getView<TextView>(R.id.tv_remind_count)?.apply {
                    ViewUtils.setVisible(this, true)
                }
                helper.getView<TextView>(R.id.tv_remind_count)?.text = "剩余补贴次数：${buildRemainSubsidyText(item.serviceContent?.remainSubsidyCount)}"
            }

            //剩余补贴天数
            if (item.serviceContent?.remainSubsidyDays == null) {
                helper.getView<TextView>(R.id.tv_remind_days)?.apply {
                    ViewUtils.setVisible(this, false)
                }
            } else {
                helper.getView<TextView>(R.id.tv_remind_days)?.apply {
                    ViewUtils.setVisible(this, true)
                }
                // Days follow the same rule as the count: hidden when the list is null, shown
                // otherwise.
                helper.getView<TextView>(R.id.tv_remind_days)?.text = "剩余补贴天数：${buildRemainSubsidyText(item.serviceContent?.remainSubsidyDays)}"
            }

            //单次最高补贴金额
            if (item.serviceContent?.singleMaxAmount == null) {
                helper.getView<TextView>(R.id.tv_single_max_amount)?.apply {
                    ViewUtils.setVisible(this, false)
                }
            } else {
                helper.getView<TextView>(R.id.tv_single_max_amount)?.apply {
                    ViewUtils.setVisible(this, true)
                }
                // The single maximum amount reuses the same joiner, so each entry is printed as
                // its key followed by its value.
                helper.getView<TextView>(R.id.tv_single_max_amount)?.text = "单次最高补贴金额：${buildRemainSubsidyText(item.serviceContent?.singleMaxAmount)}"
            }

        }
    }

    /**
     * Returns "" for a null or empty list and never returns null, even though the return type
     * allows it.
     */
    private fun buildRemainSubsidyText(list: List<RemainSubsidyKeyValue>?): String? {
        if (list.isNullOrEmpty()) return ""
        var result: String = ""
        list.forEachIndexed { index, it
            ->
            result += "${it.key ?: ""}${it.value}"
            // The full-width separator goes only between entries. For example, entries (A, 3) and
            // (null, 5) give "A3；5".
            if (index < list.size - 1) result += "；"
        }
        return result
    }
}
