/*
 * Binds one maintenance order to a list row: client name, status text and colour, delay icons,
 * phone, creation time, and one field chosen by view type. Values come from the model passed to
 * convert and are shaped by MaintainStatusFormatter, DateUtils and StringUtils. The only state is
 * the showLabel flag. Tapping the phone icon dials through ActivityStackManager's current
 * activity.
 */
package com.brasaza.gaia.maintain.adapter

import android.view.View
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.maintain.model.MaintainListModel

import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.ActivityStackManager
import unnamed.MaintainStatusFormatter
import unnamed.StringUtils

/**
 * Labels are off by default, so a plain MaintainListAdapter() hides both delay icons on every row.
 */
class MaintainListAdapter(private val showLabel: Boolean = false) :
        GaiaBaseQuickAdapter<MaintainListModel, BaseViewHolder>(R.layout.view_item_maintain_list) {

    override fun convert(helper: BaseViewHolder, model: MaintainListModel?) {
        // A null model updates no view, so the row keeps whatever it showed before.
        model?.let {
            //设置客户名称
            helper.getView<TextView>(R.id.tv_client_name).text = model.name
            //设置工单状态
            helper.getView<TextView>(R.id.tv_order_status).text = MaintainStatusFormatter.getHandleStatusText(model.status)
            //设置状态颜色
            helper.getView<TextView>(R.id.tv_order_status).setTextColor(MaintainStatusFormatter.getStatusTextColor(model.status))
            // Both icons are set in every branch because rows are reused, so a stale icon from an
            // earlier item never remains.
            if (showLabel) {
                // delayStatus "1" shows only img_exceed_time_limit, "2" shows only
                // img_today_handle, and any other value or null hides both.
                when (model.delayStatus) {
                    "1" -> {
                        helper.getView<View>(R.id.img_exceed_time_limit).visibility = View.VISIBLE
                        helper.getView<View>(R.id.img_today_handle).visibility = View.GONE
                    }
                    "2" -> {
                        helper.getView<View>(R.id.img_exceed_time_limit).visibility = View.GONE
                        helper.getView<View>(R.id.img_today_handle).visibility = View.VISIBLE
                    }
                    else -> {
                        helper.getView<View>(R.id.img_exceed_time_limit).visibility = View.GONE
                        helper.getView<View>(R.id.img_today_handle).visibility = View.GONE
                    }
                }
            } else {
                helper.getView<View>(R.id.img_exceed_time_limit).visibility = View.GONE
                helper.getView<View>(R.id.img_today_handle).visibility = View.GONE
            }
            // A blank or null phone clears the icon by passing resource 0.
            if (model.phone.isNullOrBlank()) helper.getView<SimpleTxtLineView>(R.id.we_mobile).setIconResource(0)
            else {
                helper.getView<SimpleTxtLineView>(R.id.we_mobile).setIconResource(R.mipmap.ic_phone)
                helper.getView<SimpleTxtLineView>(R.id.we_mobile).setIconClickListener {
                    // The current activity reference is read with get() at click time, and if it
                    // yields null nothing is dialed.
                    ActivityStackManager.instance.currentActivity?.apply {
                        get()?.let { StringUtils.dialPhone(model.phone, it) }
                    }
                }
            }
            //添加联系方式
            helper.getView<SimpleTxtLineView>(R.id.we_mobile).setContentOrDefault(model.phone)
            //添加创建时间
            helper.getView<SimpleTxtLineView>(R.id.we_created).setContentOrDefault(model.createTime?.let { DateUtils.toDateTimeText(it) })
            // viewType picks the title and content of we_desc: "1" is mileage left with a km unit,
            // "2" is the maintenance date and "3" is the delayed handling date. Other values leave
            // we_desc unchanged.
            when (model.viewType) {
                "1" -> {
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setTitle("剩余保养里程")
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setContentOrDefault(StringUtils.appendUnitIfPresent(model.residualMileage, "km"))
                }
                "2" -> {
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setTitle("本次保养日期")
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setContentOrDefault(model.maintenanceDate?.let { DateUtils.convertDateFormat(it, to = "yyyy.MM.dd") })
                }
                "3" -> {
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setTitle("延迟处理日期")
                    helper.getView<SimpleTxtLineView>(R.id.we_desc).setContentOrDefault(model.delayHandleTime?.let { DateUtils.convertDateFormat(it, to = "yyyy.MM.dd") })
                }
                else -> {}
            }
        }
    }
}
