/*
 * Binds merge-candidate rescue cases to cards. Each card's selection flag sets its background and
 * checkbox, messageType picks an optional collision icon, status becomes a colored label, and the
 * follow-up type and remark are joined into one line. After binding, adjustNameMaxWidth reads the
 * icon visibility and status text that were just set and uses them to cap the width of the name.
 * That is why it has to run last in convert.
 */
package com.brasaza.gaia.rescue_input.adapter

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue_input.model.RescueInputResult
import com.brasaza.gaia.rescue_input.view.RescueMergeItemView

import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.SpanUtils

/**
 * 合并案件列表 Adapter
 **/
class RescueMergeListAdapter : GaiaBaseQuickAdapter<RescueInputResult, BaseViewHolder>(R.layout.view_rescue_merge_item) {
    override fun convert(helper: BaseViewHolder, result: RescueInputResult?) {
        result?.apply {
            // Comparing with true makes a null flag count as unselected. Both branches set the
            // background and the checkbox, so a recycled card never keeps the state of an earlier
            // item.
            if (viewIsChecked == true) {
                helper.getView<LinearLayout>(R.id.accident_root_layout)?.background =
                        mContext.getDrawable(R.drawable.bg_acc_card_selected)
                helper.getView<CheckBox>(R.id.tv_flag_is_select)?.isChecked = true
            } else {
                helper.getView<LinearLayout>(R.id.accident_root_layout)?.background =
                        mContext.getDrawable(R.drawable.bg_acc_card_un_select)
                helper.getView<CheckBox>(R.id.tv_flag_is_select)?.isChecked = false
            }
            helper.getView<TextView>(R.id.tv_client_name)?.text = contactPerson
            messageType?.apply {
                val iconId = RescueTextHelper.getCollisionIcon(toInt())
                // An icon id of zero means this message type has no icon, so the view is hidden.
                // It is also hidden when messageType is null.
                if (iconId == 0) {
                    helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility = View.GONE
                } else {
                    helper.getView<ImageView>(R.id.tv_flag_suspected_crash).apply {
                        setImageResource(iconId)
                        visibility = View.VISIBLE
                    }
                }
            } ?: run {
                helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility = View.GONE
            }
            helper.getView<TextView>(R.id.tv_order_status).also {
                SpanUtils.setSpanText(it) {
                    // A status that FollowStage has no label for is shown as "--".
                    append(FollowStage.labelOf(status) ?: "--")
                    setForegroundColor(FollowStage.colorOf(status))
                }
            }
            helper.getView<RescueMergeItemView>(R.id.item_car_owner_phone)?.setPhoneContent(contactPhone)
            helper.getView<RescueMergeItemView>(R.id.item_happen_time)?.setContent(occurTime?.let {
                DateUtils.toDateTimeText(it)
            })
            helper.getView<RescueMergeItemView>(R.id.item_accident_address)?.setContent(collisionAddress)
            // For example, a code label "X" with remark "r" gives "X：r", an empty or null remark
            // gives just "X", and a null followType gives null.
            val followText = followType?.let {
                "${RescueTextHelper.getCodeLabel(it)}${if (followRemark.isNullOrEmpty()) "" else "：$followRemark"}"
            }
            helper.getView<RescueMergeItemView>(R.id.view_follow_info).setValueLines(false)
            helper.getView<RescueMergeItemView>(R.id.view_follow_info).setContent(followText)
            adjustNameMaxWidth(helper)
        }
    }

    // 限制姓名宽度，为图标和状态留出空间
    private fun adjustNameMaxWidth(helper: BaseViewHolder) {
        // The 76dp allowance is reserved only when the collision icon is visible, which depends on
        // convert having set that visibility first.
        val messageTypeW = if (helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility == View.VISIBLE) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, mContext.resources.displayMetrics).toInt()
        } else {
            0
        }
        val tvStatus = helper.getView<TextView>(R.id.tv_order_status)
        // The status takes the pixel width of its current text, as measured by its paint, plus
        // 16dp of padding.
        val statusW = tvStatus.paint.measureText(tvStatus.text.toString()).toInt() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, mContext.resources.displayMetrics).toInt()
        val carOwnerNameTV = helper.getView<TextView>(R.id.tv_client_name)
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayWidth = windowManager.defaultDisplay.width
        // The maximum width is the screen width minus the icon allowance, the status width and a
        // further 68dp. For example, on a 1080px screen at density 3 with the icon shown (228px)
        // and status text of 100px (100 + 48 = 148px), the result is 1080 − 228 − 148 − 204 =
        // 500px.
        carOwnerNameTV.maxWidth = displayWidth - messageTypeW - statusW - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68f, mContext.resources.displayMetrics).toInt()
    }


}
