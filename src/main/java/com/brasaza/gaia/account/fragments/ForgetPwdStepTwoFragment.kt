/*
 * Second step of a password reset: takes a new password twice, checks it locally and passes it to
 * SetNewPwdVM.setPwd. initArguments wires the submit button to the checks, and initView observes
 * viewModel.pwdState. That observer shows a progress dialog while loading and toasts the error on
 * failure. On success it shows a confirm dialog whose button opens LoginActivity and finishes the
 * host activity.
 */
package com.brasaza.gaia.account.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.viewmodel.SetNewPwdVM
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import kotlinx.android.synthetic.main.fl_forget_pwd_step_two.*
import unnamed.BaseFragment
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver

/**
 * 设置新密码
 */
class ForgetPwdStepTwoFragment : BaseFragment() {

    private val tag = ForgetPwdStepTwoFragment::class.java.simpleName
    /**
     * Lazy, so the view model is resolved on first use, from the observer set up in initView or
     * from a submit.
     */
    val viewModel: SetNewPwdVM by lazy {
        ViewModelResolver.getViewModel(this, SetNewPwdVM::class, null, null) as SetNewPwdVM
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fl_forget_pwd_step_two, null)

    override fun initArguments() {
        super.initArguments()

        val mButton: GaiaButton = btn_submit
        // A local captured by the click lambda, so it keeps its value between clicks. A click at
        // 5000 ms is accepted and stored; one at 5800 ms (800 ms later) is ignored; one at 6100 ms
        // is accepted.
        var mLastClickTime: Long = 0L
        // ignore repeated clicks within one second
        mButton.setOnClickListener {
            if (System.currentTimeMillis() - mLastClickTime > 1_000L) {
                mLastClickTime = System.currentTimeMillis()
                validateAndSubmit()
            }
        }
    }

    override fun initView() {
        super.initView()

        observe(viewModel.pwdState) {
            when (it) {
                is LoadState.Loading -> {
                    showProgressDialog()
                }

                is LoadState.Loaded -> {
                    dismissProgressDialog()
                    // The dialog needs a context; without one the code goes straight to the login
                    // screen.
                    if (context != null) {
                        KAlertDialog.show(context!!) {
                            title = "提示"
                            message = "您可使用用户名+密码/手机号+密码的方式登录示例应用"
                            // Both cancel routes are off, so the confirm button, which navigates
                            // to login, is the only way out.
                            cancelable = false
                            canceledOnTouchOutside = false
                            positiveText = "确定"
                        }.onPositiveButtonClick {
                            val intent = Intent(activity, LoginActivity::class.java)
                            activity?.startActivity(intent)
                            activity?.finish()
                        }
                    } else {
                        val intent = Intent(activity, LoginActivity::class.java)
                        activity?.startActivity(intent)
                        activity?.finish()
                    }

                }

                is LoadState.LoadError -> {
                    dismissProgressDialog()
                    // Used when the exception or its message is null.
                    val message = it.exception?.message ?: "设置新密码失败"
                    ToastHelper.show(message)
                }
            }
        }
    }

    private fun validateAndSubmit() {
        val pwd = edit_pwd.text?.toString()
        // Blank input is checked before format, so an empty field gets the enter-password toast
        // rather than the format error.
        if (pwd.isNullOrBlank()) {
            ToastHelper.show("请输入密码")
            return
        }
        if (!StringUtils.isValidPassword(pwd)) {
            ToastHelper.show("输入新密码内容格式有误")
            return
        }
        val pwdAgain = edit_pwd_again.text.toString()
        if (pwdAgain.isBlank()) {
            ToastHelper.show("请输入密码")
            return
        }
        if (!StringUtils.isValidPassword(pwdAgain)) {
            ToastHelper.show("再次输入新密码内容格式有误")
            return
        }
        // Reached only when both entries pass the format check; the first entry is then the value
        // submitted.
        if (pwd != pwdAgain) {
            ToastHelper.show("两次密码不一致")
            return
        }

        viewModel.setPwd(pwd)
    }

}
