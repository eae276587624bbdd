/*
 * Binds a rescue clue into a search result row: contact name, an optional collision icon, a
 * coloured follow stage label, phone with a dial shortcut, occurrence time, collision address and
 * follow remark. The flag icon's visibility and the status text are set before
 * setClientNameMaxWidth runs, because that method measures both to limit the name's width. The
 * dial button starts the system dialer with the contact's number. The detail button is registered
 * as a child click for the adapter's listener.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.view.RescueListItemView
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.DateUtils
import unnamed.SpanUtils.setSpanText

class SearchVehicleRescueAdapter :
    GaiaBaseQuickAdapter<RescueClueItem, BaseViewHolder>(R.layout.view_search_vehicle_rescue_item) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: RescueClueItem?) {
        if (item == null) return
        helper.addOnClickListener( R.id.btn_push_detail)
        // 1. 顶部用户信息
        helper.getView<TextView>(R.id.tv_client_name).text = item.contactPerson ?: "--"

        // A resource id of 0, or a null messageType, hides the flag. It is hidden explicitly each
        // time so a recycled row does not keep an earlier icon.
        val collisionRes = item.messageType?.let { RescueTextHelper.getCollisionIcon(it) }
        collisionRes?.let {
            if (it == 0) {
                helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility = View.GONE
            } else {
                helper.getView<ImageView>(R.id.tv_flag_suspected_crash).apply {
                    setImageResource(it)
                    visibility = View.VISIBLE
                }
            }
        } ?: run { helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility = View.GONE }

        // 2. 客户状态
        helper.getView<TextView>(R.id.tv_order_status).setSpanText {
            // An unknown or missing stage shows "--".
            append(FollowStage.labelOf(item.status) ?: "--")
            setForegroundColor(FollowStage.colorOf(item.status))
        }
        //自适应宽右Icon宽度
        setClientNameMaxWidth(helper)

        // 3. 基本信息
        helper.getView<RescueListItemView>(R.id.hr_phone).let { info ->
            info.setContent(item.contactPhone)
            // The phone icon and its click handler are set up only when a number exists.
            if (!item.contactPhone.isNullOrEmpty()) {
                info.setRightIconVisible(true)
                info.setRightIcon(R.mipmap.ic_phone)
                // 拨打电话
                info.setOnRightIconClickListener {
                    // The !! cannot fail, because this listener is installed only in the non-empty
                    // branch, using the item captured at bind time.
                    val contactPhone = item.contactPhone!!
                    // Starting the dialer can throw, for example when no app handles the intent;
                    // the failure is only printed and the tap does nothing.
                    runCatching {
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call, so no call permission is needed.
                        val intent = Intent(Intent.ACTION_DIAL, "tel:$contactPhone".toUri())
                        // NEW_TASK lets startActivity work when mContext is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mContext.startActivity(intent)
                    }.onFailure { it.printStackTrace() }
                }
            } else {
                info.setRightIconVisible(false)
            }
        }
        // A missing occurrence time passes null to setContent.
        helper.getView<RescueListItemView>(R.id.item_occur_time).setContent(item.occurTime?.let { DateUtils.isoToDisplayDateTime(it) })
        helper.getView<RescueListItemView>(R.id.item_collision_address).setContent(item.collisionAddress)
        helper.getView<RescueListItemView>(R.id.item_collision_address).setValueLines(false)
        // The text is the follow type's label, then "：" and the remark when there is one, e.g.
        // label L and remark R give "L：R". A null followType gives null even if a remark exists.
        helper.getView<RescueListItemView>(R.id.item_follow_remark).setContent(
            item.followType?.let { "${RescueTextHelper.getCodeLabel(it)}${if (item.followRemark.isNullOrEmpty()) "" else "：" + item.followRemark }" }
        )
        helper.getView<RescueListItemView>(R.id.item_follow_remark).setValueLines(false)
    }

    /**
     * The name's maxWidth is the full display width in pixels, minus 76dp when the flag is
     * visible, minus the status text width plus 16dp, minus 48dp. At density 2 on a 1080px screen,
     * with the flag shown and status text measuring 100px: 1080 − 152 − 132 − 96 = 700px.
     */
    private fun setClientNameMaxWidth(helper: BaseViewHolder) {
        val rightIconWidth = if (helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility == View.VISIBLE) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, mContext.resources.displayMetrics).toInt()
        } else 0
        val statusView = helper.getView<TextView>(R.id.tv_order_status)
        val nameWidth = statusView.paint.measureText(statusView.text.toString()).toInt() +
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, mContext.resources.displayMetrics).toInt()
        helper.getView<TextView>(R.id.tv_client_name).maxWidth =
            (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width -
                    rightIconWidth - nameWidth -
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, mContext.resources.displayMetrics).toInt()
    }
}
