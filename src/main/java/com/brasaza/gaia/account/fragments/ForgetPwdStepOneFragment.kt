/*
 * First step of password recovery. The user enters a phone number, an image captcha and an SMS
 * code, and ForgetPwdVM checks them. initData fills in the saved phone and requests a captcha. The
 * captchaState observer stores captcha_key, which the SMS request sends along with the typed image
 * code. When loadState reaches Loaded, the host ForgetPwdActivity moves to step two. Errors clear
 * the image code and reload the captcha. Every handler looks up views with requireView, so each
 * one works only while the fragment's view exists.
 */
package com.brasaza.gaia.account.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.account.ForgetPwdActivity
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.account.viewmodel.ForgetPwdVM
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CountDownTimerTextView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.ImgVerificationCodeView
import com.tencent.mmkv.MMKV
import unnamed.BaseFragment
import unnamed.ErrorHandler
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.getViewModel

/**
 * 忘记密码第一步。
 */
class ForgetPwdStepOneFragment: BaseFragment() {

    private val TAG = ForgetPwdStepOneFragment::class.java.simpleName

    val viewModel: ForgetPwdVM by lazy { getViewModel(ForgetPwdVM::class, null, null) }
    // 图形验证码
    var captchaKey = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fl_forget_pwd_step_one, null)
    }

    override fun initArguments() {
        super.initArguments()
        // 登录
        var lastClickTime = 0L
        // lastClickTime is captured by this listener. Taps at 0 ms and 800 ms send one request,
        // and a tap at 1200 ms sends another.
        requireView().findViewById<GaiaButton>(R.id.btn_next).setOnClickListener {
            // 1秒内的重复点击不处理
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                // The SMS code is passed first and the phone number second.
                viewModel.loginWithCode(requireView().findViewById<EditText>(R.id.edit_code).text?.toString(), requireView().findViewById<EditText>(
                    R.id.edit_phone
                ).text?.toString())
            }
        }
        // 图形验证码
        requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).setOnRetryListener {
            // Clears the typed answer before a new captcha loads, because the old answer cannot
            // match the new image.
            requireView().findViewById<EditText>(R.id.edit_pic_code).setText(null)
            viewModel.getCaptcha()
        }

        // 获取短信验证码
        requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code).setClickGuard {
            // Sends the captcha key from the last loaded captcha, which is empty after a captcha
            // load error. The countdown starts only when noteState reaches Loaded.
            viewModel.getNoteCode(requireView().findViewById<EditText>(R.id.edit_pic_code).text?.toString(), captchaKey, requireView().findViewById<EditText>(
                R.id.edit_phone
            ).text?.toString())
            true
        }
    }

    override fun initView() {
        super.initView()
        // 图形验证码
        observe(viewModel.captchaState) { state ->
            requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).setLoadState(state)
            // 设置图形验证码key
            if (state is LoadState.Loaded) {
                // The !! throws if a Loaded state carries no data.
                captchaKey = (state.data<ImgCaptcha>()!! as ImgCaptcha).captcha_key
            }
            // 加载错误
            if (state is LoadState.LoadError) {
                // Clearing the key stops a stale key from being sent after a captcha failure.
                captchaKey = ""
            }
        }
        // 短信验证码
        observe(viewModel.noteState) { state ->
            // loading
            if (state is LoadState.Loading) {
                // 显示loading
                showProgressDialog()
            }
            // loading失败。
            if (state is LoadState.LoadError) {
                // 隐藏loading
                dismissProgressDialog()
                // 停止倒计时
                requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code).setCounting(false)
                // 有错误码时清空并刷新图形验证码
                if (state.code != null) {
                    // Any non-null error code resets the captcha here, while the login observer
                    // resets it only for code 1002.
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText("")
                    // 刷新图形验证码
                    requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).performClick()
                }
                ErrorHandler.handleError(state.exception)
            }
            // loading成功。
            if (state is LoadState.Loaded) {
                // 隐藏loading
                dismissProgressDialog()
                // 开始倒计时
                requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code).setCounting(true)
            }
        }
        // 登录
        observe(viewModel.loadState) {
            if (it is LoadState.Loading) {
                // 显示loading
                showProgressDialog()
            }
            // The safe cast means nothing advances if the fragment sits in a different activity.
            if (it is LoadState.Loaded) {
                // 隐藏loading
                dismissProgressDialog()
                // 设置密码
                (activity as? ForgetPwdActivity)?.showStepTwo()
            }
            // loading失败。
            if (it is LoadState.LoadError) {
                // 隐藏loading
                dismissProgressDialog()
                // Falls back to "网络异常" when the exception or its message is null.
                ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message, "网络异常"))
                if (it.code == 1002) {
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText("")
                    // 刷新图形验证码
                    requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).performClick()
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        // 设置号码
        val phone = MMKV.defaultMMKV().getString("MMKV_KEY_OF_PHONE", "")
        // Uses the phone number saved under MMKV_KEY_OF_PHONE, or an empty field if none is
        // stored.
        requireView().findViewById<EditText>(R.id.edit_phone).setText(phone)

        // 初始化图片验证码
        viewModel.getCaptcha()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
