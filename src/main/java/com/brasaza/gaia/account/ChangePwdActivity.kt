/*
 * Lets a logged-in user change their password, then forces a fresh login. Save runs onSaveClicked,
 * which checks the three fields in a fixed order. It stops at the first rule that fails, shows a
 * toast, and only then calls changePwd. On success, the saved password and ticket are removed from
 * the default MMKV store and the session is cleared. LoginActivity is then opened, and every other
 * activity in the stack is finished. Errors only hide the progress and show the server message or
 * a fallback.
 */
package com.brasaza.gaia.account

import android.content.Intent
import com.brasaza.gaia.R
import com.brasaza.gaia.account.viewmodel.ChangePwdVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_change_pwd.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivityStackManager
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession

class ChangePwdActivity:BaseActivity() {

    override val layoutId = R.layout.activity_change_pwd

    private val viewModel by viewModel<ChangePwdVM>()

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        toolbarConfig.apply {
            title = "修改密码"
            rightTitle = "保存"
            rightClickAction = {
                onSaveClicked()
            }
        }.refresh()
    }

    /**
     * The order decides which message the user sees: if the new password equals the old one and
     * the repeat differs, the same-as-old toast appears, not the mismatch toast.
     */
    private fun onSaveClicked() {
        val oldPwd = edit_old_pwd.text?.toString()
        val pwd = edit_pwd?.text?.toString()
        val repeatPwd = edit_repeat_pwd?.text?.toString()

        if (oldPwd.isNullOrBlank()) {
            ToastHelper.show("请输入当前密码")
            return
        }
        if(!StringUtils.isValidPassword(oldPwd)) {
            ToastHelper.show("当前密码内容格式有误")
            return
        }
        if (pwd.isNullOrBlank() || repeatPwd.isNullOrBlank()) {
            ToastHelper.show("请输入密码")
            return
        }
        if (!StringUtils.isValidPassword(pwd)) {
            ToastHelper.show("输入新密码内容格式有误")
            return
        }
        // Comparing the old password with the repeat as well catches reuse even when only the
        // confirmation field holds the old value.
        if (oldPwd == pwd || oldPwd == repeatPwd) {
            ToastHelper.show("新旧密码不能一样")
            return
        }
        if (repeatPwd.isNullOrBlank()) {
            ToastHelper.show("请输入密码")
            return
        }
        if (!StringUtils.isValidPassword(repeatPwd)) {
            ToastHelper.show("再次输入新密码内容格式有误")
            return
        }
        if (pwd != repeatPwd) {
            ToastHelper.show("两次密码不一致")
            return
        }

        // 校验通过，调用 ViewModel 的修改方法
        viewModel.changePwd(oldPwd,pwd)
    }


    override fun initObserver() {
        super.initObserver()
        with(viewModel){
            loadState.observe {
                if(it is LoadState.Loading){
                    showProgress()
                }
                if(it is LoadState.Loaded){
                    dismissProgress()
                    // Both the saved password and the ticket are removed, so no old credential
                    // stays in the default store.
                    MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_PASSWORD")
                    MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
                    UserSession.clearSession()
                    ToastHelper.show("修改成功")
                    val intent = Intent(this@ChangePwdActivity, LoginActivity::class.java)
                    // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and
                    // the activities above it are finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()

                    // 关闭除登录页外的所有页面
                    ActivityStackManager.instance.activityStack?.forEach {
                        if( it?.javaClass != LoginActivity::class.java){
                            it?.finish()
                        }
                    }
                }
                if(it is LoadState.LoadError){
                    dismissProgress()
                    // Falls back to a fixed message when the error carries no text.
                    ToastHelper.show(it.exception?.message?: "修改密码失败")
                }
            }
        }
    }
}
