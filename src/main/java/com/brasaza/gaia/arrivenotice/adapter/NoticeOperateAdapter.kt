/*
 * Binds each operation record to a row showing its date, project and state, with "--" shown for
 * any missing field.
 */
package com.brasaza.gaia.arrivenotice.adapter

import com.brasaza.gaia.R
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeRecords
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils.toDateText

class NoticeOperateAdapter : GaiaBaseQuickAdapter<ArriveNoticeRecords, BaseViewHolder>(R.layout.item_notice_operate) {
    override fun convert(helper: BaseViewHolder, item: ArriveNoticeRecords) {
        helper.setText(R.id.tv_time, item.orderDate?.toDateText() ?: "--")
        helper.setText(R.id.tv_content_type, item.orderProject ?: "--")
        helper.setText(R.id.tv_content_status, item.orderState ?: "--")
    }
}
