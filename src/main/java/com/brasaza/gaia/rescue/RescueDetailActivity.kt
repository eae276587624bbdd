/*
 * Shows one collision clue's details and, for store users, a bottom bar of action buttons that
 * depends on the clue's state. The clue id is read from the launch bundle, and the view model
 * loads the details. Each successful load is stored in detailWrapper, passed to the embedded
 * fragment and used to rebuild the buttons. Buttons open follow-up screens and pass the clue id
 * plus fields read from detailWrapper. Afterwards the page reloads, either from CounterHolder
 * events, from a successful pay confirmation or from the request-219 result.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.rescue.fragments.RescueDetailFragment
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import com.brasaza.gaia.rescue.widget.RescueListCustomTitle
import com.brasaza.gaia.rescue.widget.RescueShareAlertDialog
import kotlinx.android.synthetic.main.activity_new_rescue_detail.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AccidentStatus
import unnamed.AnalyticsTracker
import unnamed.ArrivalConfirmType
import unnamed.ClipboardUtils
import unnamed.ConfirmStatus
import unnamed.CounterHolder
import unnamed.FollowStage
import unnamed.RescueTextHelper
import unnamed.ShareDialog
import unnamed.ShareTarget
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.WorkBenchMenuCache
import unnamed.postEvent
import unnamed.setButtonMargins

class RescueDetailActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_new_rescue_detail

    companion object

    /**
     * Read once, on first use. All store-versus-other decisions here (toolbar, bottom bar) compare
     * this value with UserOrgType.STORE.key.
     */
    private val orgType by lazy { UserSession.loginUserOrgType }
    /**
     * Lazy because getSystemService needs the Activity's context, which is not attached yet while
     * property initializers run.
     */
    private val clipboardLazy by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    override fun initView() {
        super.initView()
        val config = toolbarConfig
        // Store users get a fixed title and a share icon that opens the share dialog. Everyone
        // else gets the custom title view and no share action.
        if (orgType == UserOrgType.STORE.key) {
            config.title = "事故详情"
            config.rightIconRes = R.mipmap.ic_share_rescue
            config.rightClickAction = {
                AnalyticsTracker.track("collision", "collision_page", "click_share")
                showShareDialog()
            }
        } else {
            config.customTitleView = RescueListCustomTitle(this)
        }
        // Called only after every field above is assigned, so the changed configuration is applied
        // in one go.
        config.refresh()
        swipe_refresh_layout.setOnRefreshListener { viewModel.getRescueDetail(collisionId) }

        // This reload calls the view model directly rather than initData, so it skips the empty-id
        // check that initData does.
        CounterHolder.insurancePushSaved.observeEvent {
            viewModel.getRescueDetail(collisionId)
        }

        // The dialog builder can return null, so the click handlers are attached only when a
        // dialog was shown. Confirming starts payConfirm, and its progress and result arrive
        // through the payState observer in initObserver.
        btn_need_confirm.setOnClickListener { _ ->
            KAlertDialog.show(this) {
                title = "线索确认"
                message = "您确定要查看车辆信息及联系方式吗？确认后该线索将变成计费线索"
                positiveText = "确定"
                negativeText = "取消"
                cancelable = false
            }?.onPositiveButtonClick {
                //点击确定
                viewModel.payConfirm(collisionId)
                it.dismiss()
            }?.onNegativeButtonClick { it.dismiss() }
            // Tracked on every tap of the button, whether or not the user then confirms in the
            // dialog.
            AnalyticsTracker.track("collision", "collision_page", "charge_confirmation")
        }
        // The target screens read the clue id from a nested bundle stored under
        // "KEY_OF_PARA_BUNDLE". The inner key differs by screen: this screen and the next two use
        // "INTENT_KEY_OF_CLUE_ID", arrival confirmation uses "BUNDLE_KEY_OF_COLLISION_ID" and
        // assignment uses "KEY_OF_COLLISION_ID". These screens are started without a request code,
        // so this page refreshes afterwards only through the CounterHolder events observed in
        // initObserver.
        btn_no_go_shop.setOnClickListener { it ->
            //线索无效，不前往到店
            Intent(this, RescueFeedBackActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putString("INTENT_KEY_OF_CLUE_ID", collisionId)
                })
            }.run { startActivity(this) }

            AnalyticsTracker.track("collision", "collision_page", "operate_collision_noback")
        }
        btn_follow.setOnClickListener { it ->
            //跟进线索
            Intent(this, RescueFollowEditActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putString("INTENT_KEY_OF_CLUE_ID", collisionId)
                })
            }.run { startActivity(this) }
            AnalyticsTracker.track("collision", "collision_page", "operate_collision_follow")
        }
        btn_no_arrive_shop_after_auto_check.setOnClickListener { it ->
            Intent(this, RescueNotArriveShopActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putString("INTENT_KEY_OF_CLUE_ID", collisionId)
                })
            }.run { startActivity(this) }
        }
        btn_confirm_go_shop.setOnClickListener { it ->
            //确认到店
            Intent(this, RescueConfirmArriveActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putString("BUNDLE_KEY_OF_COLLISION_ID", collisionId)
                    putBoolean("KEY_OF_IS_ADDITION_INFO", false)
                    // Falls back to false when the details have not loaded or carry no vehicle
                    // info.
                    putBoolean(
                        "KEY_OF_HAS_TERMINAL",
                        detailWrapper?.detailData?.vehicleInfo?.hasTerminal ?: false
                    )
                    // The key must stay spelled exactly as the receiving screen reads it. The
                    // value is null when the details have not loaded.
                    putString(
                        "KEY_ONF_OCCUR_TIME",
                        detailWrapper?.detailData?.collisionDetail?.occurTime
                    )
                })
            }.run { startActivity(this) }

            AnalyticsTracker.track("collision", "collision_page", "operate_collision_arrived")
        }

        btn_safe.setOnClickListener { it ->
            //经过核实，当前车辆为安心单状态
            val msgType =
                detailWrapper?.detailData?.clueStatusInfo?.messageType ?: kotlin.run {
                    // Leaves the handler when no message type is known yet, for example before the
                    // first load. The !! below depends on this check having passed.
                    return@setOnClickListener
                }
            // Request code 219 must match the check in onActivityResult, which reloads the details
            // and posts omitListRefresh.
            ChangeRescueWarningTypeActivity.start(
                this, collisionId,
                detailWrapper?.detailData?.clueStatusInfo?.messageType!!,
                AccidentStatus.Safe.code,
                219
            )
            AnalyticsTracker.track("collision", "collision_page", "click_all_safe")
        }

        btn_confirm_collision.setOnClickListener { it ->
            //经过核实，当前车辆是一个事故单状态
            val msgType =
                detailWrapper?.detailData?.clueStatusInfo?.messageType ?: kotlin.run {
                    // Same guard as the safe button. The two handlers differ only in the target
                    // status code passed on and in the tracking label.
                    return@setOnClickListener
                }
            ChangeRescueWarningTypeActivity.start(
                this, collisionId,
                detailWrapper?.detailData?.clueStatusInfo?.messageType!!,
                AccidentStatus.Confirm.code,
                219
            )
            AnalyticsTracker.track("collision", "collision_page", "click_all_accident")
        }

        // Opens the same arrival screen as btn_confirm_go_shop, but with KEY_OF_IS_ADDITION_INFO
        // set to true. It also passes the clue's current status.
        btn_addition_info.setOnClickListener { it ->
            Intent(this, RescueConfirmArriveActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    putString("BUNDLE_KEY_OF_COLLISION_ID", collisionId)
                    putBoolean("KEY_OF_IS_ADDITION_INFO", true)
                    putString(
                        "KEY_OF_STATUS",
                        detailWrapper?.detailData?.clueStatusInfo?.status
                    )
                    putBoolean(
                        "KEY_OF_HAS_TERMINAL",
                        detailWrapper?.detailData?.vehicleInfo?.hasTerminal ?: false
                    )
                    putString(
                        "KEY_ONF_OCCUR_TIME",
                        detailWrapper?.detailData?.collisionDetail?.occurTime
                    )
                })
            }.run { startActivity(this) }
            AnalyticsTracker.track("collision", "collision_page", "operate_collision_supply")
        }

        btn_assign.setOnClickListener { it ->
            //派单操作
            Intent(this, RescueAssignEditActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                    // The current assignee name and phone are null when the details are not loaded
                    // or no one is assigned.
                    putString("KEY_OF_COLLISION_ID", collisionId)
                    //当前指派人和指派人电话
                    putString(
                        "KEY_OF_CURRENT_ASSIGNEE_NAME",
                        detailWrapper?.detailData?.clueStatusInfo?.assigneeName
                    )
                    putString(
                        "KEY_OF_CURRENT_ASSIGNEE_PHONE",
                        detailWrapper?.detailData?.clueStatusInfo?.assigneePhone
                    )
                })
            }.run { startActivity(this) }
            AnalyticsTracker.track("collision", "collision_page", "distribution")
        }
    }

    /**
     * Lazy, so the bundle is read only on first use. Listeners that capture collisionId read it
     * only when they run, so declaring it after initView is fine. The value can be null.
     */
    private val collisionId by lazy { bundle.getString("BUNDLE_KEY_OF_COLLISION_ID") }
    private val viewModel: RescueClueDetailVM by viewModel()
    private val fragment by lazy {
        // Lazy, so the lookup happens after the layout that hosts the fragment has been inflated.
        supportFragmentManager.findFragmentById(R.id.fragment_rescue_detail) as RescueDetailFragment
    }
    /**
     * Null until the first successful load and replaced on every later one. The share dialog and
     * every button handler read it, so they act on the most recent data.
     */
    private var detailWrapper: RescueClueDetailVM.ClueDetailDataWrapper? = null

    override fun initData() {
        super.initData()
        // With no id, no request is made and the page stays empty. Every reload path that goes
        // through initData inherits this guard.
        if (collisionId.isNullOrEmpty()) {
            return
        }
        viewModel.getRescueDetail(collisionId)
    }

    override fun initObserver() {
        super.initObserver()
        // The loaded state clears the spinner and stores the result first, and only then rebuilds
        // the buttons and binds the fragment. Both of those steps are skipped when detailData is
        // null, so the previous buttons and content stay on screen.
        observe(viewModel.detailState) {
            it.doOnLoading { swipe_refresh_layout.isRefreshing = true }
            it.doOnLoaded {
                swipe_refresh_layout.isRefreshing = false
                //填充数据
                detailWrapper = data()
                if (detailWrapper?.detailData != null) {
                    //1. 更新底部按钮
                    updateBottomButtons(detailWrapper?.detailData!!)
                    //2. 填充数据
                    fragment.bindClueData(detailWrapper?.detailData!!, collisionId)
                }
            }
            it.doOnError {
                swipe_refresh_layout.isRefreshing = false
                // Shows the exception's message, or the fallback text when there is none.
                ToastHelper.show(exception?.message ?: "获取详情失败")
            }
        }

        observe(viewModel.payState) {
            it.doOnLoading { showProgress() }
            // After a successful pay confirmation the details are reloaded, since the bottom
            // buttons depend on payConfirm. payConfirmed is posted so other observers refresh too.
            it.doOnLoaded {
                ToastHelper.show("提交成功")
                dismissProgress()
                //重新加载数据
                initData()

                CounterHolder.payConfirmed.postEvent()
            }
            it.doOnError {
                ToastHelper.show(exception?.message)
                dismissProgress()
            }
        }

        // Each of these events, posted elsewhere after a related save or change, triggers a full
        // reload through initData.
        CounterHolder.insurancePushClosed.observeEvent {
            initData()
        }

        CounterHolder.notReturningSaved.observeEvent {
            initData()
        }

        CounterHolder.followSaved.observeEvent {
            initData()
        }

        CounterHolder.clueFollowedUp.observeEvent {
            initData()
        }

        CounterHolder.arrivalSaved.observeEvent {
            initData()
        }
    }

    /**
     * 更新按钮展示
     */
    private fun updateBottomButtons(detail: RescueClueDetail) {
        // Each button is identified by a string key. The branches below choose an array of keys,
        // and the visibility block further down maps each key to one button with contains, so the
        // order of keys within an array does not matter.
        val PENDING_LEAD_BUTTONS = arrayOf("KEY_FOLLOW", "KEY_CONFIRM_COLLISION", "KEY_CHECK_SAFE")
        val TAKE_CARE_BUTTONS = arrayOf("KEY_FOLLOW", "KEY_CONFIRM_GO_SHOP", "KEY_NOT_BACK")

        val INACTIVE_BUTTONS =
            arrayOf("KEY_FOLLOW", "KEY_ADD_INFO")
        val INACTIVE_BUTTONS_AFTER_AUTO_CHECK =
            arrayOf("KEY_FOLLOW", "KEY_NOT_ARRIVE_AFTER_AUTO_CHECK", "KEY_ADD_INFO")

        //需要支付确认
        val PAY_CONFIRM = arrayOf("KEY_NEED_PAY_CONFIRM")
        // Non-store users never see the bottom bar, whatever the clue's state.
        if (orgType != UserOrgType.STORE.key) { //非门店 , 直接隐藏底部操作栏
            container_bottom_btn.visibility = View.GONE
            view_normal_bottom_btn.visibility =
                View.GONE
        } else { //门店

            // Starts as an empty array. The Analysis branch leaves it unchanged for unmatched
            // statuses, while the Confirm/TakeCare and Safe branches set it to null. Either way,
            // the bar is hidden unless an assign key is added below.
            var mBottomKeys: Array<String>? = emptyArray()

            val clueStatusInfo = detail.clueStatusInfo
            val menuList: List<MenuModel>? =
                WorkBenchMenuCache.getCollisionProcessButtons()
            // Status-based buttons appear only when the cached workbench menu has an entry named
            // "Process". Without that entry, only the assign button can appear.
            val needDispatch =
                menuList?.firstOrNull { it.name == "Process" }
            if (needDispatch != null) {
                //是否需要支付确认
                if (ConfirmStatus.isNotConfirmed(clueStatusInfo?.payConfirm)) {
                    mBottomKeys = PAY_CONFIRM
                } else if (clueStatusInfo?.messageType == AccidentStatus.Confirm.code ||
                    clueStatusInfo?.messageType == AccidentStatus.TakeCare.code
                ) {
                    mBottomKeys = if (clueStatusInfo.status == FollowStage.PENDING.code ||
                        clueStatusInfo.status == FollowStage.FOLLOWING.code
                    ) {
                        TAKE_CARE_BUTTONS
                    } else if (clueStatusInfo.status == FollowStage.NOT_ARRIVE.code) {
                        arrayOf("KEY_FOLLOW", "KEY_CONFIRM_GO_SHOP")
                    } else if (clueStatusInfo.status == FollowStage.ARRIVE.code) {
                        // Example: status ARRIVE with a first arrival mode of AUTO gives follow,
                        // not-arrived-after-auto-check and add-info. Any other arrival mode,
                        // including a missing one, drops the middle button.
                        if (detail.arriveInfo?.firstArrivedMode == ArrivalConfirmType.AUTO.key) INACTIVE_BUTTONS_AFTER_AUTO_CHECK else INACTIVE_BUTTONS
                    } else if (clueStatusInfo.status == FollowStage.FINISHED.code) {
                        arrayOf("KEY_FOLLOW", "KEY_ADD_INFO")
                    } else {
                        null
                    }
                } else if (clueStatusInfo?.messageType == AccidentStatus.Analysis.code
                ) {
                    when (clueStatusInfo.status) {
                        FollowStage.PENDING.code, FollowStage.FOLLOWING.code -> {
                            mBottomKeys = PENDING_LEAD_BUTTONS
                        }
                        FollowStage.NOT_ARRIVE.code -> {
                            mBottomKeys = arrayOf("KEY_FOLLOW", "KEY_CONFIRM_GO_SHOP")
                        }
                        FollowStage.ARRIVE.code -> {
                            mBottomKeys =
                                if (detail.arriveInfo?.firstArrivedMode == ArrivalConfirmType.AUTO.key) arrayOf(
                                    "KEY_FOLLOW",
                                    "KEY_NOT_ARRIVE_AFTER_AUTO_CHECK",
                                    "KEY_ADD_INFO"
                                ) else arrayOf(
                                    "KEY_FOLLOW",
                                    "KEY_ADD_INFO"
                                )
                        }
                        FollowStage.FINISHED.code -> {
                            mBottomKeys = arrayOf("KEY_FOLLOW", "KEY_ADD_INFO")
                        }
                    }
                } else if (clueStatusInfo?.messageType == AccidentStatus.Safe.code) {
                    // Unlike the other message types, PENDING is not listed here, so a safe clue
                    // still pending falls through to null and shows no status buttons.
                    mBottomKeys = when (clueStatusInfo.status) {
                        FollowStage.FOLLOWING.code -> {
                            arrayOf("KEY_FOLLOW", "KEY_CONFIRM_GO_SHOP", "KEY_NOT_BACK")
                        }
                        FollowStage.NOT_ARRIVE.code -> {
                            arrayOf("KEY_FOLLOW", "KEY_CONFIRM_GO_SHOP")
                        }
                        FollowStage.ARRIVE.code -> {
                            if (detail.arriveInfo?.firstArrivedMode == ArrivalConfirmType.AUTO.key) INACTIVE_BUTTONS_AFTER_AUTO_CHECK else INACTIVE_BUTTONS
                        }
                        FollowStage.FINISHED.code -> {
                            INACTIVE_BUTTONS
                        }
                        else -> {
                            null
                        }
                    }
                }
            }

            //追加处理是否需要分配

            val needAssign =
                menuList?.firstOrNull { it.name == "Assign" }//是否需要派单
            // Example: Process present, payment confirmed, type Confirm, status ARRIVE, mode AUTO,
            // and Assign present. The keys become KEY_ASSIGN, KEY_FOLLOW,
            // KEY_NOT_ARRIVE_AFTER_AUTO_CHECK and KEY_ADD_INFO, so four buttons show.
            if (needAssign != null) {
                // A null result from the status branches is treated as empty, so assign alone
                // still shows the bar.
                val buttonKeys = mBottomKeys?.toMutableList() ?: mutableListOf()
                buttonKeys.add(0, "KEY_ASSIGN")
                mBottomKeys = buttonKeys.toTypedArray()
            }

            //是否需要切换展示样式展示

            if (mBottomKeys.isNullOrEmpty()) {
                //隐藏底部操作栏
                container_bottom_btn.visibility = View.GONE
                view_normal_bottom_btn.visibility =
                    View.GONE
            } else {
                //设置底部操作栏展示
                container_bottom_btn.visibility = View.VISIBLE
                view_normal_bottom_btn.visibility =
                    View.VISIBLE

                btn_assign.visibility =
                    if (mBottomKeys!!.contains("KEY_ASSIGN")) View.VISIBLE else View.GONE

                btn_no_go_shop.visibility =
                    if (mBottomKeys!!.contains("KEY_NOT_BACK")) View.VISIBLE else View.GONE

                btn_safe.visibility =
                    if (mBottomKeys!!.contains("KEY_CHECK_SAFE")) View.VISIBLE else View.GONE

                btn_follow.visibility =
                    if (mBottomKeys!!.contains("KEY_FOLLOW")) View.VISIBLE else View.GONE

                btn_no_arrive_shop_after_auto_check.visibility =
                    if (mBottomKeys!!.contains("KEY_NOT_ARRIVE_AFTER_AUTO_CHECK")) View.VISIBLE else View.GONE

                btn_confirm_collision.visibility =
                    if (mBottomKeys!!.contains("KEY_CONFIRM_COLLISION")) View.VISIBLE else View.GONE

                btn_confirm_go_shop.visibility =
                    if (mBottomKeys!!.contains("KEY_CONFIRM_GO_SHOP")) View.VISIBLE else View.GONE

                btn_addition_info.visibility =
                    if (mBottomKeys!!.contains("KEY_ADD_INFO")) View.VISIBLE else View.GONE

                btn_need_confirm.visibility =
                    if (mBottomKeys!!.contains("KEY_NEED_PAY_CONFIRM")) View.VISIBLE else View.GONE

                //判断按钮数量,设置按钮weight
                val buttonList = listOf<GaiaButton>(
                    btn_assign,
                    btn_no_go_shop,
                    btn_safe,
                    btn_follow,
                    btn_no_arrive_shop_after_auto_check,
                    btn_confirm_collision,
                    btn_confirm_go_shop,
                    btn_addition_info,
                    btn_need_confirm
                ).filter {
                    it.visibility == View.VISIBLE
                }
                val size = buttonList.size
                if (buttonList.isNotEmpty()) {
                    view_normal_bottom_btn.weightSum =
                        size.toFloat()
                    // The first button gets a 5dp end margin, the last a 5dp start margin, and the
                    // middle ones both, which leaves a 10dp gap between neighbours. With a single
                    // button, index 0 is matched first, so it gets only the end margin.
                    buttonList.forEachIndexed { index, button ->
                        if (index == 0) {
                            setButtonMargins(button, 
                                0, 0,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                                0
                            )
                        } else if (index == size - 1) {
                            setButtonMargins(button, 
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                                0, 0, 0
                            )
                        } else {
                            setButtonMargins(button, 
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                                0,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt(),
                                0
                            )
                        }
                    }
                }
            }
        }
    }

    //分享弹框
    private fun showShareDialog() {
        // Does nothing until a detail load has succeeded. The shared text is always built from the
        // latest stored wrapper.
        if (detailWrapper != null) {
            ShareDialog().setOnResult { selectItem ->
                when (selectItem) {
                    // Copy writes the summary text to the clipboard, shows a toast, hands the text
                    // to ClipboardUtils and tracks the click. Any other selection besides WX does
                    // nothing.
                    ShareTarget.COPY -> {
                        //复制文字
                        RescueTextHelper.buildClueSummary(detailWrapper).apply {
                            ClipData.newPlainText("ShareRescueText", this).run {
                                clipboardLazy.setPrimaryClip(this)
                                ToastHelper.show("内容已复制，快去粘贴吧！")
                                ClipboardUtils.saveClipContent(this@apply)
                                AnalyticsTracker.track(
                                    "collision",
                                    "collision_page",
                                    "click_share_content"
                                )
                            }
                        }
                    }
                    ShareTarget.WX -> {
                        //分享到微信
                        RescueTextHelper.buildClueSummary(detailWrapper).run {
                            // For WX, the summary is first shown in the share dialog. The text is
                            // put on the clipboard only when that dialog's share button is
                            // pressed, and it is not passed to ClipboardUtils or tracked.
                            RescueShareAlertDialog.show(this@RescueDetailActivity) {
                                message = this@run
                            }.onShareButtonClick {
                                ClipData.newPlainText("ShareRescueText", this@run).run {
                                    clipboardLazy.setPrimaryClip(this)
                                    ToastHelper.show("内容已复制，快去粘贴吧！")
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }.showDialog(supportFragmentManager)
        }
    }

    /**
     * Only results from the warning-type change screen, started with request code 219, are
     * handled, and only when it returns RESULT_OK. Any other result is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 219 为打开 ChangeRescueWarningTypeActivity 时使用的请求码
        if (requestCode == 219
            && resultCode == Activity.RESULT_OK
        ) {
            //重新获取数据
            initData()
            //计数
            CounterHolder.omitListRefresh.postEvent()
        }
    }
}
