/*
 * Binds each confirmation-SMS record to a list row, showing contact name, phone, occurrence time,
 * accident address and insurance company, and hands taps on the row's button to a callback that
 * the host sets.
 */
package com.brasaza.gaia.rescue_input.adapter

import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.view.RescueListItemView
import com.brasaza.gaia.rescue_input.model.RescueConfirmSMSModel

import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils

/**
 * 确认短信适配器
 */
class RescueConfirmSMSListAdapter :
    GaiaBaseQuickAdapter<RescueConfirmSMSModel, BaseViewHolder>(R.layout.view_item_rescue_confirm_sms_list) {

    /**
     * Set by the host; when it is null, button taps do nothing. The record passed on may itself be
     * null, just as convert receives it.
     */
    var clickListener: ((RescueConfirmSMSModel?) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: RescueConfirmSMSModel?) {
        val mTvCarOwnerName = helper.getView<TextView>(R.id.tv_client_name)
        mTvCarOwnerName.text = item?.contactPerson ?: "--"

        val mItemCarOwnerPhone = helper.getView<RescueListItemView>(R.id.item_car_owner_phone)
        mItemCarOwnerPhone.setContent(item?.contactPhone)

        val mItemHappenTime = helper.getView<RescueListItemView>(R.id.item_occur_time)
        // The time is converted only when occurTime is present, so a null time gives a null text
        // to setContent.
        val text = item?.occurTime?.let {
            DateUtils.isoToDisplayDateTime(it)
        }
        mItemHappenTime.setContent(text)

        helper.getView<RescueListItemView>(R.id.item_collision_address).setContent(item?.accidentAddress)
        helper.getView<RescueListItemView>(R.id.item_car_insurance_name).setContent(item?.insuranceCompany)

        helper.getView<GaiaButton>(R.id.bt_add_group).also {
            // The listener is set again on every bind, so a recycled row reports the record it
            // shows now, not one it showed earlier.
            it.setOnClickListener {
                clickListener?.invoke(item)
            }
        }
    }

}
