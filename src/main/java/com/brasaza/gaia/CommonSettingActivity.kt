/*
 * Shows a screen of thirteen notification switches, fills them from the server on start, and sends
 * one change request each time the user flips a switch. initData calls getMsgSettings, and the
 * msgSettingsState observer copies each MessageControl field onto its switch. Each toggle goes
 * through updateSwitch, which records the switch and its new state and then posts a
 * ChangeMessageControl holding that switch's single key from switchKeyMap. The messageState
 * observer uses the recorded switch and state to undo the toggle when the request fails. It shows
 * a dialog for code 10109 and a toast for any other error.
 */
package com.brasaza.gaia

import android.widget.TextView
import com.brasaza.gaia.account.model.ChangeMessageControl
import com.brasaza.gaia.account.model.MessageControl
import com.brasaza.gaia.account.viewmodel.CommonSettingVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.SwitchView
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ToastHelper

class CommonSettingActivity : BaseActivity() {
    override val layoutId = R.layout.activity_common_setting

    /* ── State for the toggle-revert logic ────────────────────────────── */
    private var lastToggledSwitch: SwitchView? = null
    /**
     * Holds the state the user switched to; on a failed update the switch is set to the opposite
     * of this value.
     */
    private var lastOpened: Boolean = false

    /**
     * Supplied by Koin; initObserver watches its two load states: one for reading the settings and
     * one for saving a change.
     */
    val viewModel : CommonSettingVM by viewModel()

    /* ── Map each SwitchView ↔ API key ────────────────────────────────── */
    private val switchKeyMap by lazy {
        // Lazy, so the views are first looked up when updateSwitch runs, after initView has set up
        // the layout. A switch with no entry here sends no request when toggled.
        mapOf(
            findViewById<SwitchView>(R.id.switch_appoint_app)            to "bookingApp",
            findViewById<SwitchView>(R.id.switch_appoint_wx)             to "bookingWechat",
            findViewById<SwitchView>(R.id.switch_rescue)                 to "collisionSms",
            findViewById<SwitchView>(R.id.switch_rescue_app)             to "collisionApp",
            findViewById<SwitchView>(R.id.switch_rescue_wx)              to "collisionWechat",
            findViewById<SwitchView>(R.id.switch_arrive)                 to "arrivedSms",
            findViewById<SwitchView>(R.id.switch_arrive_app)             to "arrivedApp",
            findViewById<SwitchView>(R.id.switch_arrive_wx)              to "arrivedWechat",
            findViewById<SwitchView>(R.id.switch_step_sms)               to "subsidySms",
            findViewById<SwitchView>(R.id.switch_step_public_number)     to "subsidyWechat",
            findViewById<SwitchView>(R.id.switch_step_app)               to "subsidyApp",
            findViewById<SwitchView>(R.id.switch_maintain_public_number) to "maintentanceWechat",
            findViewById<SwitchView>(R.id.switch_maintain_app)           to "maintentanceApp",
        )
    }

    /* ── Life-cycle ───────────────────────────────────────────────────── */


    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "消息推送"
            refresh()
        }
        findViewById<TextView>(R.id.msg_1).text = "碰撞接收不到消息，请与管理员联系，查看您的角色是否在示例CRM-角色管理中，勾选碰撞救援-消息推送的权限；公众号接收消息需要绑定示例公众号"
        findViewById<TextView>(R.id.msg_2).text = "若到店提醒短信打开后，仍然无法接收短信，请前往示例CRM-客户服务-到店提醒-提醒设置，添加短信接收人"
        // The layout uses no pull-to-refresh; reloading happens only through initData.
        disableRefreshLayout()

        /* uniform switch-toggle handling */
        listOf(
            findViewById<SwitchView>(R.id.switch_appoint_app),
            findViewById<SwitchView>(R.id.switch_appoint_wx),
            findViewById<SwitchView>(R.id.switch_rescue),
            findViewById<SwitchView>(R.id.switch_rescue_app),
            findViewById<SwitchView>(R.id.switch_rescue_wx),
            findViewById<SwitchView>(R.id.switch_arrive),
            findViewById<SwitchView>(R.id.switch_arrive_app),
            findViewById<SwitchView>(R.id.switch_arrive_wx),
            findViewById<SwitchView>(R.id.switch_step_sms),
            findViewById<SwitchView>(R.id.switch_step_public_number),
            findViewById<SwitchView>(R.id.switch_step_app),
            findViewById<SwitchView>(R.id.switch_maintain_public_number),
            findViewById<SwitchView>(R.id.switch_maintain_app)
        ).forEach { sw ->
            sw.setOnStateChangedListener(object : SwitchView.OnStateChangedListener {
                // Both callbacks pass the target state to updateSwitch, which writes isOpened
                // itself from that flag.
                override fun onOpened(v: SwitchView?) = updateSwitch(v, true)
                override fun onClosed(v: SwitchView?) = updateSwitch(v, false)
            })
        }
    }

    /**
     * Remember the UI state and fire off a granular update call.
     */
    private fun updateSwitch(v: SwitchView?, isChecked: Boolean) {
        // Recorded before the request so the messageState error branch can undo it; for example,
        // opening switch_rescue stores true, and a failure sets that switch back to closed.
        lastToggledSwitch = v
        lastOpened = isChecked
        v?.isOpened = isChecked

        // The request carries only the toggled key, for example {"arrivedApp": true} when
        // switch_arrive_app is opened; the other settings are not sent.
        switchKeyMap[v!!]?.let {
            val map = HashMap<String, Boolean>()
            map[it] = isChecked
            viewModel.setMsg(ChangeMessageControl(map))
        }
    }


    /* ── LiveData plumbing ────────────────────────────── */

    override fun initObserver() {
        super.initObserver()
        // Each state is checked by its own if, so any state other than these three leaves the
        // screen unchanged.
        viewModel.msgSettingsState.observe {
            if (it is LoadState.Loading) showProgress()

            if (it is LoadState.Loaded) {
                dismissProgress()
                // With `== true`, a null payload or a null field leaves the matching switch closed
                // rather than throwing.
                val data = it.data<MessageControl>()
                findViewById<SwitchView>(R.id.switch_appoint_app).isOpened = data?.bookingApp == true
                findViewById<SwitchView>(R.id.switch_appoint_wx).isOpened = data?.bookingWechat == true
                findViewById<SwitchView>(R.id.switch_rescue).isOpened = data?.collisionSms == true
                findViewById<SwitchView>(R.id.switch_rescue_app).isOpened = data?.collisionApp == true
                findViewById<SwitchView>(R.id.switch_rescue_wx).isOpened = data?.collisionWechat == true
                findViewById<SwitchView>(R.id.switch_arrive).isOpened = data?.arrivedSms == true
                findViewById<SwitchView>(R.id.switch_arrive_app).isOpened = data?.arrivedApp == true
                findViewById<SwitchView>(R.id.switch_arrive_wx).isOpened = data?.arrivedWechat == true
                findViewById<SwitchView>(R.id.switch_step_sms).isOpened = data?.subsidySms == true
                findViewById<SwitchView>(R.id.switch_step_public_number).isOpened = data?.subsidyWechat == true
                findViewById<SwitchView>(R.id.switch_step_app).isOpened = data?.subsidyApp == true
                findViewById<SwitchView>(R.id.switch_maintain_public_number).isOpened = data?.maintentanceWechat == true
                findViewById<SwitchView>(R.id.switch_maintain_app).isOpened = data?.maintentanceApp == true
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
                // When the load fails, every switch is shown open and the error message is
                // displayed as a toast.
                findViewById<SwitchView>(R.id.switch_appoint_app).isOpened = true
                findViewById<SwitchView>(R.id.switch_appoint_wx).isOpened = true
                findViewById<SwitchView>(R.id.switch_rescue).isOpened = true
                findViewById<SwitchView>(R.id.switch_rescue_app).isOpened = true
                findViewById<SwitchView>(R.id.switch_rescue_wx).isOpened = true
                findViewById<SwitchView>(R.id.switch_arrive).isOpened = true
                findViewById<SwitchView>(R.id.switch_arrive_app).isOpened = true
                findViewById<SwitchView>(R.id.switch_arrive_wx).isOpened = true
                findViewById<SwitchView>(R.id.switch_step_sms).isOpened = true
                findViewById<SwitchView>(R.id.switch_step_public_number).isOpened = true
                findViewById<SwitchView>(R.id.switch_step_app).isOpened = true
                findViewById<SwitchView>(R.id.switch_maintain_public_number).isOpened = true
                findViewById<SwitchView>(R.id.switch_maintain_app).isOpened = true
                ToastHelper.show(it.exception?.message)
            }
        }


        // Reports the result of the single-key update sent from updateSwitch.
        viewModel.messageState.observe {
            if (it is LoadState.Loading) {
                showProgress()
            }

            if (it is LoadState.Loaded) {
                // On success no reload is done, so the screen keeps the state the user set.
                dismissProgress()
                // Success: UI already reflects the toggle; nothing else to do.
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
                // Request failed ➜ revert switch
                lastToggledSwitch?.isOpened = !lastOpened

                // 10109: account not bound to the official account
                when(it.code)
                {
                    10109->{
                        // Uses the fixed notice when the server message is null or empty;
                        // otherwise the message is non-empty, so the `!!` below holds in both
                        // cases.
                        val message: String? = if (it.exception?.message.isNullOrEmpty())
                            "暂未在示例公众号绑定账号，无法及时接受相关推送消息，快去绑定吧！"
                        else
                            it.exception?.message
                        // Back and outside taps are disabled, so only the positive button closes
                        // the dialog.
                        KAlertDialog.show(this, configure = {
                            title = "提示"
                            this.message = message!!
                            positiveText = "知道了"
                            cancelable = false
                            canceledOnTouchOutside = false
                        }).onPositiveButtonClick {
                            it.dismiss()
                        }
                    }
                }
                // Code 10109 is shown only in the dialog; every other error code shows the server
                // message as a toast.
                if(it.code!=10109) {
                    ToastHelper.show(it.exception?.message)
                }

            }
        }
    }

    /* ── Load the current settings ────────────────────────────────────── */

    override fun initData() {
        super.initData()
        // Starts the load whose result fills the switches through the msgSettingsState observer.
        viewModel.getMsgSettings()
    }

    companion object
}
