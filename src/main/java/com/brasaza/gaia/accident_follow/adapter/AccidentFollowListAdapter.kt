/*
 * Binds each AccidentFollowListModel row into the follow-list layout, filling the VIN, a colored
 * stay status, the plate, the contact with a dial action, the arrival location label, the
 * arrive/leave time range and the stay duration. The two button clicks are registered as child
 * clicks, so the hosting screen reacts to them through the adapter's child-click listener rather
 * than here. The dial action uses the adapter's mContext and starts the system dialer.
 */
package com.brasaza.gaia.accident_follow.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.model.AccidentFollowListModel
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.view.SubsidyListItemView
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.ServiceLocationType
import unnamed.VisitStatus
import unnamed.SpanUtils.setSpanText

class AccidentFollowListAdapter :
        GaiaBaseQuickAdapter<AccidentFollowListModel, BaseViewHolder>(R.layout.view_accident_follow_list) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: AccidentFollowListModel?) {
        // A null item binds nothing, so the row's views keep whatever they already show.
        item?.let {
            // Child click registration lets the screen tell "not arrived" from "arrived" by view
            // id in its item-child-click callback.
            helper.addOnClickListener(R.id.btn_not_arrive)
            helper.addOnClickListener(R.id.btn_arrived)

            // 车架号
            helper.getView<TextView>(R.id.tv_vin)?.let { vinView ->
                vinView.text = if (it.vin.isNullOrEmpty()) "--" else it.vin
            }
            
            // 驻点状态
            helper.getView<TextView>(R.id.tv_order_status).setSpanText {
                // An unknown or null stayStatus yields null from fromKey, which renders "--" in
                // white.
                val status = VisitStatus.fromKey(it.stayStatus)
                append(status?.getLabel() ?: "--")
                setForegroundColor(status?.getColor() ?: Color.WHITE)
            }

            // 车牌号
            helper.getView<SubsidyListItemView>(R.id.view_plate_number)?.let { plateNumberView ->
                plateNumberView.setContent(it.plateNumber)
            }


            // 联系人/电话
            val contactPersonView = helper.getView<SubsidyListItemView>(R.id.view_contact_person)
            contactPersonView?.setValueLines(false)
            // Missing parts become empty strings: both null gives a single space, and only a name
            // gives "name ".
            contactPersonView?.setContent("${it.contactName ?: ""} ${it.contactPhone ?: ""}")
            if (!it.contactPhone.isNullOrBlank()) {
                contactPersonView.setRightIcon(R.mipmap.ic_phone)
                contactPersonView.setOnRightIconClickListener {
                    mContext?.let { context ->
                        runCatching {
                            // ACTION_DIAL only pre-fills the dialer and places no call. NEW_TASK
                            // is added because the context may not be an Activity. runCatching
                            // keeps a device without a dialer from crashing the list.
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.contactPhone}"))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }.onFailure {
                            it.printStackTrace()
                        }
                    }
                }
            } else {
                // Rows are recycled, so the icon and listener are reset here; otherwise a row
                // without a phone would keep a previous row's dial action.
                contactPersonView?.setRightIcon(0)
                contactPersonView?.setOnRightIconClickListener { }
            }

            // 到达地点
            helper.getView<SubsidyListItemView>(R.id.view_arrive_address)?.let { arriveAddressView ->
                arriveAddressView.setContent(
                    ServiceLocationType.fromKey(it.arrivedLocation)?.getLabel()
                )
            }
            
            // 到达/离场时间
            helper.getView<SubsidyListItemView>(R.id.view_arrive_time)?.let { arriveTimeView ->
                val time = if (it.arrivedTime.isNullOrEmpty() && it.leavedTime.isNullOrEmpty()) {
                    ""
                } else {
                    "${it.arrivedTime?.let{time -> DateUtils.toDateTimeText(time)}}-${if (it.leavedTime.isNullOrEmpty()) "至今" else DateUtils.toDateTimeText(
                        it.leavedTime)}"
                }
                // With arrivedTime set and leavedTime empty, the text is "<arrived>-至今". With both
                // empty, the text is "".
                arriveTimeView.setContent(time)
            }
            
            // 驻点时长
            helper.getView<SubsidyListItemView>(R.id.view_stay_time)?.let { stayTimeView ->
                stayTimeView.setContent(it.stayTime)
            }
        }
    }
}
