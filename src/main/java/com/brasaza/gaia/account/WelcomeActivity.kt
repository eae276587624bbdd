/*
 * Acts as the full-screen entry screen that decides where the app goes next. `initData` first
 * looks for a push payload in the launch intent, posts its extras as a one-shot event, and may
 * simply finish if another activity is already open. Otherwise it reads the stored login ticket:
 * with none it opens login, and with one it starts auto-login. The `loadState` observer then
 * routes the result to shop selection, the main screen, new-password setup, or back to login on
 * error, finishing this screen in each case.
 */
package com.brasaza.gaia.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserInfo
import com.brasaza.gaia.account.viewmodel.AutoLoginVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.msg.PushMsgModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.MainActivity
import com.tencent.mmkv.MMKV
import unnamed.ActivityStackManager
import unnamed.ErrorHandler
import unnamed.GsonHelper
import unnamed.MsgEventHolder
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEventOnceWithData

class WelcomeActivity : BaseActivity() {

    val viewModel by lazy {
        ViewModelResolver.getViewModel(this, AutoLoginVM::class, null, null)
    }

    override val layoutId: Int = R.layout.activity_welcom

    override val needToolbar: Boolean = false

    override val isFullScreen: Boolean = true

    override fun initView() {
        super.initView()
        disableRefreshLayout()
    }

    override fun initObserver() {
        super.initObserver()
        // Loading only shows a toast; no progress indicator is used here.
        observe(viewModel.loadState) {
            when (it) {
                is LoadState.Loading -> ToastHelper.show("登录中...")
                is LoadState.Loaded -> {
                    // The loaded data is asserted non-null, so a `Loaded` state without a
                    // `UserInfo` payload throws.
                    val bean = it.data<UserInfo>()!! as UserInfo
                    // Both false and null `hasPassword` fall through to the new-password screen.
                    if (bean.hasPassword == true) {
                        if (bean.lastLoginOrgId.isNullOrBlank()) {  // 是否选过机构，没选过，跳转门店选择界面
                            Bundle().apply {
                                putBoolean("KEY_OF_FIRST_SET_SHOP", true)
                            }.let {
                                Intent(this, SelectShopActivity::class.java).apply {
                                    putExtra("KEY_OF_PARA_BUNDLE", it)
                                }.run { startActivity(this) }
                                finish()
                            }

                        } else {// 选过门店
                            Intent(this, MainActivity::class.java).apply {
                                startActivity(this)
                                finish()
                            }
                        }
                    } else { // 没有密码，则直接跳转新密码的设置界面
                        Intent(this, SetNewPwdActivity::class.java).run {
                            startActivity(this)
                            finish()
                        }
                    }
                }
                is LoadState.LoadError -> {
                    // On failure, login is opened and this screen finished before the error is
                    // handled and the push alias is set to "login_fail".
                    Intent(this, LoginActivity::class.java).run {
                        this@WelcomeActivity.startActivity(this)
                        this@WelcomeActivity.finish()
                    }
                    ErrorHandler.handleError(it.exception)
                    JPushInterface.setAlias(
                        this,
                        200,
                        "login_fail"
                    )
                }
            }

        }

    }

    override fun initData() {
        super.initData()
        // Marks the app as in the foreground when this screen starts.
        ActivityStackManager.isInBackground = false
        val pushData = intent?.data?.toString()
        val stringExtra = intent?.extras?.getString("JMessageExtra")
        // Candidates come from the intent's data URI and the "JMessageExtra" extra. A blank result
        // gives no model, and a JSON parse failure is caught by `runCatching` and also yields null
        // instead of crashing.
        val pushModel = StringUtils.valueOrFallback(pushData, stringExtra).run {
            if (this.isNullOrBlank()) null else {
                Log.d("jiguang", "pushData: $this")
                runCatching {
                    GsonHelper.gson.fromJson(this, PushMsgModel::class.java)
                }.getOrNull()
            }
        }
        // A payload counts only with a non-blank `msg_id` and non-null `n_extras`; anything else
        // continues to the normal login path.
        if (pushModel != null && !pushModel.msg_id.isNullOrBlank()
            && pushModel.n_extras != null
        ) {
            MsgEventHolder.msgEvent.postEventOnceWithData(pushModel.n_extras)
            // When an activity is already current, this screen just delivers the event and closes.
            // On a cold start, it falls through so login still happens.
            if (ActivityStackManager.instance.currentActivity?.get() != null) {
                finish()
                return
            }
        }
        // The empty default makes a missing ticket blank, which routes to the login screen.
        val currentLoginTicket = MMKV.defaultMMKV().getString(
            "MMKV_KEY_OF_TICKET",
            ""
        )
        if (currentLoginTicket.isNullOrBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {
            // 自动登录
            viewModel.autoLogin()
        }

    }

}
