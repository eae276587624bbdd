/*
 * Runs the account security screen, with rows that open the phone-change and password-change
 * screens and a logout button that asks for confirmation before calling exitLogin on the view
 * model. initObserver watches the view model's exit state, which shows progress while loading.
 * When the request finishes, whether it loaded or failed, the same steps run: clear the stored
 * ticket and the session, open LoginActivity, and finish each stacked activity that is not a
 * LoginActivity. The phone row is filled from the shared user info LiveData, and initData asks it
 * to reload.
 */
package com.brasaza.gaia.account

import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.R
import com.brasaza.gaia.account.viewmodel.AccountSecurityVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_account_security.*
import unnamed.ActivityStackManager
import unnamed.UserSession
import unnamed.ViewModelResolver
import unnamed.refresh

/**
 * 账号安全页面
 */
class AccountSecurityActivity : BaseActivity() {
    /**
     * Resolved lazily, on its first use in initObserver or in the logout dialog.
     */
    val viewModel: AccountSecurityVM by lazy {
        ViewModelResolver.getViewModel(this, AccountSecurityVM::class, null, null) as AccountSecurityVM
    }
    override val layoutId = R.layout.activity_account_security

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "账号与安全"
            refresh()
        }

        // 1 秒内的重复点击不响应
        var lastPhoneClickTime = 0L
        view_phone.setOnClickListener {
            // If the last accepted click was at 0 ms, a tap at 900 ms is ignored and does not move
            // the timestamp, while one at 1500 ms goes through, so the window runs from the last
            // accepted click.
            if (System.currentTimeMillis() - lastPhoneClickTime > 1000L) {
                lastPhoneClickTime = System.currentTimeMillis()
                startActivity(Intent(this, ChangePhoneActivity::class.java))
            }
        }

        // Each button has its own timestamp captured in its listener, so the buttons are debounced
        // independently.
        var lastPwdClickTime = 0L
        view_change_pwd.setOnClickListener {
            if (System.currentTimeMillis() - lastPwdClickTime > 1000L) {
                lastPwdClickTime = System.currentTimeMillis()
                startActivity(Intent(this, ChangePwdActivity::class.java))
            }
        }

        var lastExitClickTime = 0L
        tv_exit_login.setOnClickListener {
            if (System.currentTimeMillis() - lastExitClickTime > 1000L) {
                lastExitClickTime = System.currentTimeMillis()
                KAlertDialog.show(this@AccountSecurityActivity) {
                    message = "确定退出欣悦途?"
                    negativeText = "否"
                    positiveText = "是"
                }.onPositiveButtonClick {
                    it.dismiss()
                    viewModel.exitLogin()
                }
            }
        }
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.exitState) {
            if (it is LoadState.Loading) {
                showProgress()
            }

            if (it is LoadState.Loaded) {
                dismissProgress()
                // The push alias is reset only on a successful logout, and the error branch skips
                // this.
                JPushInterface.setAlias(this, 200, "exit_app")

                MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
                UserSession.clearSession()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                // LoginActivity is started before this loop, so the class check keeps the new
                // login screen open. A null stack skips the loop.
                ActivityStackManager.instance.activityStack?.forEach {
                    if (it?.javaClass != LoginActivity::class.java) {
                        it?.finish()
                    }
                }
            }

            // A failed logout request still clears the local ticket and session and returns to
            // login, so the user ends up signed out either way.
            if (it is LoadState.LoadError){
                dismissProgress()
                MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
                UserSession.clearSession()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()

                ActivityStackManager.instance.activityStack?.forEach {
                    if (it?.javaClass != LoginActivity::class.java) {
                        it?.finish()
                    }
                }
            }
        }

        observe(UserSession.userInfoLiveData) {
            // A null user info or phone shows an empty description.
            view_phone.setDescription(it?.phone ?: "")
        }
    }

    override fun initData() {
        super.initData()
        // Reloading user info feeds the observer above, which updates the phone row.
        UserSession.userInfoLiveData.refresh()
    }
}
