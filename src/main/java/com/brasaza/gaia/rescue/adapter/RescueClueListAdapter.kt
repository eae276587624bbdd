/*
 * Renders each rescue clue as a card. The card shows the contact, a collision icon picked from the
 * message type, a coloured follow-stage label, phone, occurrence time, address, latest follow
 * note, and either a reject reason or a not-arrived reason. The constructor flags choose whether
 * bottom buttons are built and which reason row is used, and buttonPermission decides which
 * buttons appear. convert binds the views first, and only then does adjustClientNameWidth read the
 * icon's visibility and the status text to cap the name width. Every button tap is passed to
 * actionListener.
 */
package com.brasaza.gaia.rescue.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.view.RescueListItemView
import unnamed.AccidentStatus
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.ClaimParty
import unnamed.ConfirmStatus
import unnamed.DateUtils
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.ViewUtils
import unnamed.SpanUtils.setSpanText

/**
 * 一键救援列表
 */
class RescueClueListAdapter(
    private val needBottomButton: Boolean = true,
    private val fromRejectList: Boolean = false,
    private val buttonPermission: List<MenuModel>? = null
) : GaiaBaseQuickAdapter<RescueClueItem, BaseViewHolder>(R.layout.view_item_rescue_list) {
    companion object {
        /**
         * updateBottomButtons picks one of these key sets, and only these string keys plus
         * KEY_ASSIGN are checked when button visibility is toggled.
         */
        private val followCollisionSafeKeys = arrayOf(
            "KEY_FOLLOW",
            "KEY_CONFIRM_COLLISION",
            "KEY_CHECK_SAFE"
        )

        private val followGoShopKeys = arrayOf(
            "KEY_FOLLOW",
            "KEY_CONFIRM_GO_SHOP"
        )

        private val followAddInfoKeys = arrayOf(
            "KEY_FOLLOW",
            "KEY_ADD_INFO"
        )

        private val followOnlyKeys = arrayOf("KEY_FOLLOW")

        private val needPayConfirmKeys = arrayOf("KEY_NEED_PAY_CONFIRM")
    }


    /**
     * Receives the clue id (empty when null), the tapped button's displayed text and the bound
     * item. No button id is passed, so the label text is the only thing that tells the buttons
     * apart.
     */
    var actionListener: ((id: String, buttonText: String, item: RescueClueItem) -> Unit)? = null

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: RescueClueItem?) {
        // A null item leaves the recycled row exactly as the previous item bound it.
        item?.let { data ->
            val clientName = helper.getView<TextView>(R.id.tv_client_name)
            clientName.text = data.contactPerson ?: "--"

            // getCollisionIcon yields a drawable resource id. A null message type or a zero id
            // hides the icon, and any other id is shown.
            val collisionFlag = data.messageType?.let { RescueTextHelper.getCollisionIcon(it) }
            if (collisionFlag == null || collisionFlag == 0) {
                helper.getView<View>(R.id.tv_flag_suspected_crash).visibility = View.GONE
            } else {
                collisionFlag?.let {
                    helper.getView<ImageView>(R.id.tv_flag_suspected_crash).apply {
                        setImageResource(it)
                        visibility = View.VISIBLE
                    }
                }
            }

            val tvCollisionStatus = helper.getView<TextView>(R.id.tv_order_status)
            // An unknown status shows "--", but its colour still comes from colorOf with the raw
            // status.
            tvCollisionStatus.setSpanText {
                val status = FollowStage.labelOf(data.status) ?: "--"
                append(status)
                setForegroundColor(FollowStage.colorOf(data.status))
            }

            // 处理宽度自适应
            adjustClientNameWidth(helper)

            //联系人电话
            val phoneView = helper.getView<RescueListItemView>(R.id.item_phone_number)
            // Dialing is enabled only when a phone exists and payment is not in the not-confirmed
            // state. Otherwise the number is shown as plain, disabled content.
            if (data.contactPhone.isNullOrEmpty() || ConfirmStatus.isNotConfirmed(data.payConfirm)) {
                phoneView.setContent(data.contactPhone)
                phoneView.isEnabled = false
            } else {
                phoneView.setPhoneContent(data.contactPhone)
                phoneView.isEnabled = true
            }


            //出险时间
            val occurTime = helper.getView<RescueListItemView>(R.id.item_occur_time)
            // The ISO time string is converted for display, and a null time passes null to
            // setContent.
            occurTime.setContent(data.occurTime?.let { DateUtils.isoToDisplayDateTime(it) })

            //出险地点
            val address = helper.getView<RescueListItemView>(R.id.item_collision_address)
            address.setContent(data.collisionAddress)

            //最新跟进备注
            val content = data.followType?.let {
                // With label L and remark R the content is "L：R". An empty remark gives just L,
                // and a null followType leaves the content null.
                RescueTextHelper.getCodeLabel(it) + (if (data.followRemark.isNullOrEmpty()) "" else  "：" + data.followRemark)
            }

            val contentItem = helper.getView<RescueListItemView>(R.id.item_follow_remark)
            contentItem.setValueLines(false)
            contentItem.setContent(content)

            //驳回原因 / 不到车原因
            if (fromRejectList) {
                // The same item_not_back_reason view serves both lists. Here it is retitled and
                // always shown, even when rejectType is null.
                val rejectReason = data.rejectType?.let {
                    RescueTextHelper.getRejectReasonText(it) + (if (data.rejectReason.isNullOrEmpty()) "" else  "：" + data.rejectReason)
                }
                val rejectView = helper.getView<RescueListItemView>(R.id.item_not_back_reason)
                rejectView.setValueLines(false)
                rejectView.setTitle("驳回原因")
                rejectView.setContent(rejectReason)
                rejectView.visibility = View.VISIBLE
            } else {
                val notBackReason = data.notBackType?.let {
                    RescueTextHelper.getValueLabel(it) + (if (data.notBackReason.isNullOrEmpty()) "" else  "：" + data.notBackReason)
                }
                val notBackView = helper.getView<RescueListItemView>(R.id.item_not_back_reason)
                // Outside the reject list the row shows only for the not-arrived status. Any other
                // status hides it, which also clears a row recycled from a not-arrived item.
                notBackView.takeIf { data.status == FollowStage.NOT_ARRIVE.code }?.let {
                    it.setContent(notBackReason)
                    it.setValueLines(false)
                    it.visibility = View.VISIBLE
                } ?: run {
                    notBackView.visibility = View.GONE
                }
            }

            // This VISIBLE can be overridden again inside updateBottomButtons when no button key
            // qualifies.
            if (needBottomButton) {
                helper.getView<View>(R.id.container_bottom_btn).visibility = View.VISIBLE
                updateBottomButtons(helper, data)
            } else {
                helper.getView<View>(R.id.container_bottom_btn).visibility = View.GONE
            }

            // The source strip appears when either flag holds. Inside it, the pay icon and pay tag
            // follow isPayConfirm, and the source tag follows sourceAvailable.
            val isPayConfirm = ConfirmStatus.hasConfirmation(data.payConfirm)
            //来源信息
            val sourceAvailable = ClaimParty.isExternal(data.source)
            if (isPayConfirm || sourceAvailable) {
                helper.getView<View>(R.id.view_list_source_type).visibility = View.VISIBLE

                helper.getView<ImageView>(R.id.ic_list_source_type)?.let {
                    ViewUtils.setVisible(it, isPayConfirm)
                }
                //结算标签
                helper.getView<TextView>(R.id.tv_pay_tag)?.let {
                    ViewUtils.setVisible(it, isPayConfirm)
                }

                helper.getView<TextView>(R.id.tv_source_tag)?.let {
                    ViewUtils.setVisible(it, sourceAvailable)
                }

                helper.getView<TextView>(R.id.tv_source_tag)?.let {
                    // The text is the claim party's value plus the suffix 线索, for example "X线索".
                    // An unknown source key gives null text.
                    val resText = ClaimParty.fromKey(data.source)?.value?.let { source ->
                        "${source}线索"
                    }
                    it.text = resText
                }
            } else {
                helper.getView<View>(R.id.view_list_source_type).visibility = View.GONE
            }

            //底部按钮点击
            listOf(
                R.id.btn_assign,            //分派
                R.id.btn_follow,            //跟进
                R.id.btn_safe,              //安全检查
                R.id.btn_confirm_collision, //确认推修
                R.id.btn_confirm_go_shop,   //确认到店
                R.id.btn_addition_info,     //添加客户信息
                R.id.btn_need_confirm       //需要结算回访
            ).forEach {
                // Listeners are attached to all seven buttons, visible or not, and are re-attached
                // on every bind so they capture the current item.
                val followButton = helper.getView<TextView>(it)
                followButton.setOnClickListener {
                    // Here it is the clicked view, which shadows the resource id from forEach.
                    actionListener?.invoke(data.id.orEmpty(), (it as TextView).text.toString(), data)
                }
            }
        }
    }

    /**
     * 调整客户名称宽度
     */
    private fun adjustClientNameWidth(helper: BaseViewHolder) {
        // Width is reserved only while the icon is visible: 38 dp plus two 19 dp margins, 76 dp in
        // total, converted to pixels.
        val collisionIconWidth = helper.getView<ImageView>(R.id.tv_flag_suspected_crash).visibility.let {
            if (it == View.VISIBLE) {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    38 + 2 * 19f,
                    mContext.resources.displayMetrics
                ).toInt()
            } else 0
        }
        val tvCollisionStatus = helper.getView<TextView>(R.id.tv_order_status)
        // The status label takes its measured text width in pixels plus 16 dp of padding.
        val statusTextWidth = tvCollisionStatus.paint.measureText(tvCollisionStatus.text.toString()).toInt()
        val statusWidth = statusTextWidth + TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            mContext.resources.displayMetrics
        ).toInt()
        val tvClientName = helper.getView<TextView>(R.id.tv_client_name)
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        // The base is the full display width, not the row's own width.
        val screenWidth = display.width
        // Example: on a 1080 px screen at density 3, a visible icon takes 228 px and a 120 px
        // status text takes 168 px, which leaves 684 px.
        val maxNameWidth = screenWidth - collisionIconWidth - statusWidth
        // A further 24 + 24 dp is held back. In the example above that is 144 px, so the name is
        // capped at 540 px.
        tvClientName.maxWidth = maxNameWidth - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24 + 24f,
            mContext.resources.displayMetrics
        ).toInt()
    }

    /**
     * Builds a key array from the permissions, payment confirmation, message type and status. It
     * then shows exactly the buttons whose keys ended up in that array.
     */
    private fun updateBottomButtons(helper: BaseViewHolder, item: RescueClueItem) {
        var buttonTypes = emptyArray<String>()
        // Without a permission entry named Process, no stage buttons are chosen, whatever state
        // the item is in.
        val mode = buttonPermission?.find { it.name == "Process" }

        if (mode != null) {
            // A not-confirmed payment overrides every message-type rule and yields only the
            // settlement follow-up button.
            if (ConfirmStatus.isNotConfirmed(item.payConfirm)) {
                buttonTypes = needPayConfirmKeys
            } else when (item.messageType) {
                AccidentStatus.Confirm.code, AccidentStatus.TakeCare.code -> {
                    when (item.status) {
                        FollowStage.PENDING.code, FollowStage.FOLLOWING.code -> {
                            buttonTypes = followGoShopKeys
                        }
                        FollowStage.ARRIVE.code -> {
                            buttonTypes = followAddInfoKeys
                        }
                        FollowStage.FINISHED.code -> {
                            buttonTypes = followOnlyKeys
                        }
                    }
                }
                // Analysis differs only for pending and following, where it offers collision
                // confirmation and a safety check instead of go-to-shop.
                AccidentStatus.Analysis.code -> {
                    when (item.status) {
                        FollowStage.PENDING.code, FollowStage.FOLLOWING.code -> {
                            buttonTypes = followCollisionSafeKeys
                        }
                        FollowStage.ARRIVE.code -> {
                            buttonTypes = followAddInfoKeys
                        }
                        FollowStage.FINISHED.code -> {
                            buttonTypes = followOnlyKeys
                        }
                    }
                }
                // Safe items get no buttons while pending.
                AccidentStatus.Safe.code -> {
                    when (item.status) {
                        FollowStage.FOLLOWING.code, FollowStage.ARRIVE.code, FollowStage.FINISHED.code -> {
                            buttonTypes = followOnlyKeys
                        }
                    }
                }
            }
        }

        // An Assign permission puts KEY_ASSIGN first in whichever set was chosen. Assign can
        // therefore appear alone, even without Process.
        buttonPermission?.find { it.name == "Assign" }?.also {
            buttonTypes = buttonTypes.toMutableList().also { list -> list.add(0, "KEY_ASSIGN") }
                .toTypedArray()
        }

        // With no keys the whole container is hidden, overriding the VISIBLE set in convert.
        if (buttonTypes.isEmpty()) {
            helper.getView<View>(R.id.container_bottom_btn).visibility = View.GONE
        } else {
            // Every button's visibility is reset on each bind because rows are recycled and may
            // have shown a different set before.
            helper.getView<View>(R.id.btn_assign).visibility =
                if (buttonTypes.contains("KEY_ASSIGN")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_safe).visibility =
                if (buttonTypes.contains("KEY_CHECK_SAFE")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_follow).visibility =
                if (buttonTypes.contains("KEY_FOLLOW")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_confirm_collision).visibility =
                if (buttonTypes.contains("KEY_CONFIRM_COLLISION")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_confirm_go_shop).visibility =
                if (buttonTypes.contains("KEY_CONFIRM_GO_SHOP")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_addition_info).visibility =
                if (buttonTypes.contains("KEY_ADD_INFO")) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.btn_need_confirm).visibility =
                if (buttonTypes.contains("KEY_NEED_PAY_CONFIRM")) View.VISIBLE else View.GONE
        }
    }
}
