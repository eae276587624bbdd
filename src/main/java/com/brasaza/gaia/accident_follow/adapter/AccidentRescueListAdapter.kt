/*
 * Binds AccidentRescueInfoModel rows into rescue cards: a selected or unselected background and
 * checkbox from viewIsChecked, a collision icon chosen from messageType, a status label and color
 * from FollowStage, the phone with a dial action, the occur time, the address and the follow
 * remark. After those views are filled, adjustNameMaxWidth reads the icon's visibility and the
 * status text to cap the client name width. It must therefore run last in convert. Both the dialer
 * launch and the width math use the base adapter's mContext.
 */
package com.brasaza.gaia.accident_follow.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.model.AccidentRescueInfoModel
import com.brasaza.gaia.accident_follow.view.AccidentListItemView
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.SpanUtils.setSpanText

class AccidentRescueListAdapter :
    GaiaBaseQuickAdapter<AccidentRescueInfoModel, BaseViewHolder>(R.layout.view_accident_rescue_item) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: AccidentRescueInfoModel?) {
        if (item != null) {
            // A null viewIsChecked counts as unselected. Both branches set the background and the
            // checkbox because recycled holders carry the previous row's state.
            if (item.viewIsChecked == true) {
                helper.getView<LinearLayout>(R.id.accident_root_layout)
                    ?.background = mContext.getDrawable(R.drawable.bg_acc_card_selected)
                helper.getView<CheckBox>(R.id.tv_flag_is_select)?.isChecked = true
            } else {
                helper.getView<LinearLayout>(R.id.accident_root_layout)
                    ?.background = mContext.getDrawable(R.drawable.bg_acc_card_un_select)
                helper.getView<CheckBox>(R.id.tv_flag_is_select)?.isChecked = false
            }


            helper.getView<TextView>(R.id.tv_client_name)?.text = item.contactName
            if (item.messageType != null) {
                // A null messageType is passed through as -1. A resource id of 0 from
                // getCollisionIcon means no icon, so the image is hidden.
                val iconRes = RescueTextHelper.getCollisionIcon(item.messageType?.toInt() ?: -1)
                if (iconRes == 0) {
                    helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility =
                        View.GONE
                } else {
                    helper.getView<ImageView>(R.id.tv_flag_suspected_crash).apply {
                        setImageResource(iconRes)
                        visibility = View.VISIBLE
                    }
                }
            } else {
                helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility = View.GONE
            }


            helper.getView<TextView>(R.id.tv_order_status).setSpanText {
                // labelOf returning null shows "--". The color is still taken from colorOf on the
                // raw status.
                val status = FollowStage.labelOf(item.status)
                append(status ?: "--")
                setForegroundColor(FollowStage.colorOf(item.status))
            }

            helper.getView<AccidentListItemView>(R.id.item_phone)
                .apply {
                    setContent(item.contactPhone)
                    // When there is no phone, the icon is hidden but the listener from an earlier
                    // bind is not cleared. It just cannot be tapped while invisible.
                    if (!item.contactPhone.isNullOrEmpty()) {
                        setRightIconVisible(true)
                        setRightIconResource(R.mipmap.ic_phone)
                        setRightIconClickListener {
                            // Inside apply, `this` is the item view, so the adapter's context must
                            // be reached through the qualified this.
                            val context: Context = this@AccidentRescueListAdapter.mContext
                            runCatching {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.contactPhone}"))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }.onFailure {
                                it.printStackTrace() 
                            }
                        }
                    } else {
                        setRightIconVisible(false)
                    }
                }
            // A null occurTime passes null to setContent instead of formatted text.
            helper.getView<AccidentListItemView>(R.id.item_happen_time)?.setContent(item.occurTime?.let {
                DateUtils.toDateTimeText(it)
            })

            helper.getView<AccidentListItemView>(R.id.item_pick_up_address)?.setContent(item.collisionAddress)

            helper.getView<AccidentListItemView>(R.id.view_follow_info)?.setContent(item.followRemark)

            // Runs after the icon visibility and the status text are set, because the width
            // calculation depends on both.
            adjustNameMaxWidth(helper)
        }
    }

    /**
     * Caps the client name width as screen width minus 76dp (only when the icon shows), minus the
     * measured status text plus 16dp, minus a further 68dp. Example at 1080px wide and density 3
     * with the icon shown: 76dp=228 and 68dp=204. A status measuring 120px gives 120+48=168.
     * 1080-228-168=684, so the cap is 684-204=480px.
     */
    private fun adjustNameMaxWidth(holder: BaseViewHolder) {
        val isIconVisible = holder.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility == View.VISIBLE
        
        val widthOfPadding = if (isIconVisible) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, mContext.resources.displayMetrics).toInt()
        } else 0

        val tvStatus = holder.getView<TextView>(R.id.tv_order_status)
        val paint = tvStatus.paint
        // The status is measured with the TextView's own paint, so the text size matches what is
        // drawn. applyDimension results are truncated to whole pixels by toInt.
        val statusWidth = paint.measureText(tvStatus.text.toString()).toInt() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, mContext.resources.displayMetrics).toInt()
        val tvClientName = holder.getView<TextView>(R.id.tv_client_name)
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // This uses the full display width in pixels, not the RecyclerView's width, so any list
        // margins are covered only by the fixed dp offsets.
        val totalWidth = windowManager.defaultDisplay.width
        val maxWidth = totalWidth - widthOfPadding - statusWidth 
        tvClientName.maxWidth = maxWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68f, mContext.resources.displayMetrics).toInt()
    }
}
