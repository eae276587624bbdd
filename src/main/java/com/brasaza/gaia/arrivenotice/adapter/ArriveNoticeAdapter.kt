/*
 * Binds each arrival reminder to a list row. The status text and color come from ArriveStateStyle,
 * and the state icon appears only for the WILL_ARRIVED key. Plate, phone, name, order source and
 * remind time fall back to placeholders when missing. A present phone number gets a tap-to-dial
 * icon.
 */
package com.brasaza.gaia.arrivenotice.adapter

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeList
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import unnamed.ArriveState
import unnamed.ArriveStateStyle
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.StringUtils
import unnamed.DateUtils.toDateTimeText

class ArriveNoticeAdapter :
    GaiaBaseQuickAdapter<ArriveNoticeList, BaseViewHolder>(R.layout.item_arrive_notice) {
    override fun convert(helper: BaseViewHolder, item: ArriveNoticeList) {
        helper.getView<TextView>(R.id.state_tv).apply {
            text = ArriveStateStyle.getStatusText(item.arrivedStatus)
            setTextColor(
                ContextCompat.getColor(
                    mContext,
                    ArriveStateStyle.getColorRes(item.arrivedStatus)
                )
            )
        }
        helper.getView<ImageView>(R.id.iv_state).apply {
            // Any other status, including null, hides the icon.
            visibility = if (item.arrivedStatus == ArriveState.WILL_ARRIVED.key) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        helper.setText(
            R.id.item_car_num,
            StringUtils.valueOrFallback(item.plateNumber, "--")
        )
        helper.getView<SimpleTxtLineView>(R.id.item_phone).apply {
            setContentOrDefault(item.phone)
            // Rows are recycled, so both branches set the icon and listener. Without the else
            // branch, a row with no phone would keep the previous row's dial icon.
            if (!item.phone.isNullOrEmpty()) {
                setIconResource(R.mipmap.ic_phone)
                setIconClickListener {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but places no
                        // call. NEW_TASK lets the start work when mContext is not an Activity. Any
                        // failure, such as no dialer app being installed, is only logged.
                        val intent =
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.phone))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mContext.startActivity(intent)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            } else {
                setIconResource(0)
                setIconClickListener { }
            }
        }
        helper.getView<SimpleTxtLineView>(R.id.item_name).apply {
            setContentOrDefault(item.name)
        }
        helper.getView<SimpleTxtLineView>(R.id.item_repair_type).apply {
            setContentOrDefault(item.orderSource)
        }
        helper.getView<SimpleTxtLineView>(R.id.item_time).apply {
            // A null remind time skips formatting and shows the view's default text.
            setContentOrDefault(item.remindTime?.toDateTimeText())
        }
    }
}
