/*
 * Lets a user set a new password by entering it twice, checking both entries locally before
 * sending it through the view model. The observer on `pwdState` turns the request's progress into
 * a progress indicator, an error toast, or a success dialog. After success, the cached session is
 * marked as having a password. Confirming the dialog then opens shop selection or the main screen,
 * depending on whether the session records a last organisation.
 */
package com.brasaza.gaia.account

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.account.viewmodel.SetNewPwdVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.MainActivity
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.ViewModelResolver

class SetNewPwdActivity : BaseActivity() {

    /**
     * Resolved lazily, so the view model is created on first access, whether from the observer or
     * from submitting.
     */
    val viewModel by lazy {
        ViewModelResolver.getViewModel(this, SetNewPwdVM::class, null, null)
    }

    override val layoutId: Int = R.layout.activity_set_new_pwd

    override fun initObserver() {
        super.initObserver()
        // Loading shows progress, and both end states dismiss it before doing anything else.
        observe(viewModel.pwdState) {
            when (it) {
                is LoadState.Loading -> showProgress()
                is LoadState.LoadError -> {
                    dismissProgress()
                    // A fixed failure message is used when the exception or its message is null.
                    ToastHelper.show(it.exception?.message ?: "设置新密码失败")
                }
                is LoadState.Loaded -> {
                    dismissProgress()
                    // Updates the cached session so later `hasPassword` checks see true; nothing
                    // changes when no user info is cached.
                    UserSession.userInfo?.hasPassword = true
                    KAlertDialog.show(this) {
                        message = "密码设置成功!"
                        hintMessage = "您可使用用户名+密码/手机号+密码的方式登录示例应用"
                        positiveText = "确定"
                        negativeText = ""
                        // Keeps the dialog open on click; the positive-button handler dismisses it
                        // itself after navigating.
                        autoDismiss = false
                    }.onPositiveButtonClick {
                        val userInfo = UserSession.userInfo
                        when {
                            userInfo == null ->
                                ToastHelper.show("用户信息为空, 跳转失败")
                            // A null or blank last organisation means no shop has been chosen yet,
                            // so shop selection is opened with the first-setup flag inside a
                            // nested bundle.
                            userInfo.lastLoginOrgId.isNullOrBlank() -> Bundle().apply {
                                putBoolean("KEY_OF_FIRST_SET_SHOP", true)
                            }.let {
                                Intent(this@SetNewPwdActivity, SelectShopActivity::class.java).apply {
                                    putExtra("KEY_OF_PARA_BUNDLE", it)
                                }.run { startActivity(this) }

                            }
                            else -> {
                                // Finishing after opening the main screen keeps Back from
                                // returning to this form.
                                Intent(this@SetNewPwdActivity, MainActivity::class.java)
                                    .run {
                                        startActivity(this)
                                        finish()
                                    }
                            }
                        }
                        // Reached in every branch, including the null-user case, so the dialog
                        // always closes on confirm.
                        it.dismiss()
                    }
                }
            }
        }
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "设置新密码"
            rightTitle = "提交"
            // The toolbar's right-hand action is the only trigger for submission; `refresh`
            // applies the updated title and action.
            rightClickAction = {
                submitPassword()
            }
            refresh()
        }
        disableRefreshLayout()
    }

    /**
     * Checks run in order: first-field blank, first-field format, repeat blank, repeat format,
     * then equality, and only the first failure is toasted. For example, "abc123" and "abc124"
     * both pass the format check but stop at the mismatch toast, so `setPwd` is never called.
     */
    private fun submitPassword() {
        val editPwd = findViewById<EditText>(R.id.edit_pwd).text?.toString()
        when {
            editPwd.isNullOrBlank() -> ToastHelper.show("请输入密码")
            !StringUtils.isValidPassword(editPwd) -> ToastHelper.show("输入新密码内容格式有误")

            else -> findViewById<EditText>(R.id.edit_repeat_pwd).text.toString().let {
                when {
                    it.isBlank() -> ToastHelper.show("请输入密码")
                    !StringUtils.isValidPassword(it) -> ToastHelper.show("再次输入新密码内容格式有误")
                    editPwd != it -> ToastHelper.show("两次密码不一致")
                    else -> viewModel.setPwd(editPwd)
                }
            }
        }
    }

}
