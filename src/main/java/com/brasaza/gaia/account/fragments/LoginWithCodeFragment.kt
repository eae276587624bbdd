/*
 * Drives login by phone and SMS code. initArguments wires the controls, initView observes three
 * LoadState streams from LoginWithCodeVM, and initData prefills the saved phone and loads the
 * first image captcha. The current captcha's key is kept in captchaKey and sent with each SMS-code
 * request. After a successful login, the phone and org type go to MMKV and the user is routed
 * onward. userOrgType is read only when the login button fires.
 */
package com.brasaza.gaia.account.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.brasaza.gaia.R
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.SelectShopActivity
import com.brasaza.gaia.account.SetNewPwdActivity
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.account.model.UserInfo
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.account.viewmodel.LoginWithCodeVM
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CountDownTimerTextView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.ImgVerificationCodeView
import com.brasaza.gaia.main.MainActivity
import com.tencent.mmkv.MMKV

import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.BaseFragment
import unnamed.ErrorHandler
import unnamed.StringUtils
import unnamed.ToastHelper

class LoginWithCodeFragment : BaseFragment() {

    private val tag: String = LoginWithCodeFragment::class.java.simpleName
    /**
     * Internal so that ClickThrottleListener can call loginWithCode.
     */
    internal val viewModel: LoginWithCodeVM by viewModel()
    /**
     * Empty until a captcha loads and again after a captcha load error; sent with every SMS-code
     * request.
     */
    var captchaKey: String = ""
    internal var userOrgType: UserOrgType? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root element's layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.fl_login_code, null)
    }

    /**
     * Every lookup uses requireView, which throws if called before the view exists or after it is
     * destroyed.
     */
    override fun initArguments() {
        super.initArguments()
        requireView().findViewById<GaiaButton>(R.id.btn_login)
                .setOnClickListener(ClickThrottleListener(1000L, this))
        requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code)
                .setClickGuard {
                    // The countdown is not started here; only the noteState observer turns
                    // counting on, after Loaded.
                    viewModel.getNoteCode(requireView().findViewById<EditText>(R.id.edit_pic_code).text?.toString(), captchaKey, requireView().findViewById<EditText>(R.id.edit_phone).text?.toString())
                    true
                }
        //构建ImgCaptchaView实体事件处理
        requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code)
                .setOnRetryListener {
                    // The old answer is cleared because it cannot match the image that is about to
                    // load.
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText(null as CharSequence?)
                    viewModel.getCaptcha()
                }
        //用户协议与隐私政策处理
        requireView().findViewById<TextView>(R.id.tv_protocol).setOnClickListener(ProtocolClickListener(1000L, this))

        //勾选状态同步给LoginActivity
        requireView().findViewById<CheckBox>(R.id.check_box_agree_protocol).setOnCheckedChangeListener { buttonView, isChecked ->
            (activity as? LoginActivity)?.setFragmentsEnabled(isChecked)
        }
    }

    override fun initView() {
        super.initView()
        observe(viewModel.captchaState) { event ->
            val img_captcha = requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code)
            img_captcha.setLoadState(event)
            if (event is LoadState.Loaded) {
                //更新captchaKey
                val captcha = event.data<ImgCaptcha>()!!
                captchaKey = captcha.captcha_key
            }
            if (event is LoadState.LoadError) {
                //清空captchaKey
                captchaKey = ""
            }
        }

        observe(viewModel.noteState) { event ->
            if (event is LoadState.Loading) {
                showProgressDialog()
            }
            if (event is LoadState.LoadError) {
                dismissProgressDialog()
                //获取验证码失败
                ToastHelper.show(StringUtils.valueOrFallback(event.exception?.message, "网络异常"))
                //关闭倒计时
                requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code).setCounting(false)
                // For code 1002 the answer is cleared and performClick runs the captcha view's
                // click handling as if the user had tapped it.
                if (event.code == 1002) {
                    //刷新验证码
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText("")
                    requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).performClick()
                }
            }
            if (event is LoadState.Loaded) {
                dismissProgressDialog()
                requireView().findViewById<CountDownTimerTextView>(R.id.tv_get_code).setCounting(true)
            }
        }

        observe(viewModel.loadState) { event ->
            if (event is LoadState.Loading) {
                showProgressDialog()
            }
            if (event is LoadState.Loaded) {
                val info = event.data<UserInfo>()!!

                val mmkv = MMKV.defaultMMKV()
                mmkv.putString("MMKV_KEY_OF_PHONE", info.phone)
                mmkv.putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", userOrgType?.key)
                // The saved phone is read back by initData the next time this fragment starts.
                mmkv.commit()

                dismissProgressDialog()
                // If hasPassword is true and lastLoginOrgId is not blank, the user goes to
                // MainActivity. If it is true with no org, the user goes to first-time shop
                // selection. If it is false or null, the user goes to SetNewPwdActivity. Only the
                // first path finishes the host activity.
                if (info.hasPassword == true) {
                    if (!info.lastLoginOrgId.isNullOrBlank()) {
                        val intent = Intent(activity, MainActivity::class.java)
                        activity?.startActivity(intent)
                        activity?.finish()
                    } else {
                        val mBundle = Bundle()
                        mBundle.putBoolean("KEY_OF_FIRST_SET_SHOP", true)
                        val intent = Intent(activity, SelectShopActivity::class.java)
                        // The flag is nested in a Bundle under KEY_OF_PARA_BUNDLE rather than set
                        // as a direct extra.
                        intent.putExtra("KEY_OF_PARA_BUNDLE", mBundle)
                        activity?.startActivity(intent)
                    }
                } else {
                    val intent = Intent(activity, SetNewPwdActivity::class.java)
                    activity?.startActivity(intent)
                }
            }
            if (event is LoadState.LoadError) {
                dismissProgressDialog()
                ErrorHandler.handleError(event.exception)
                if (event.code == 1002) {
                    //刷新验证码
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText("")
                    requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).performClick()
                }
                // Runs after every login failure, whatever the code.
                JPushInterface.setAlias(context, 200, "login_fail")
            }
        }

    }

    override fun initData() {
        super.initData()
        val savedPhone = MMKV.defaultMMKV().getString("MMKV_KEY_OF_PHONE", "")
        requireView().findViewById<EditText>(R.id.edit_phone).setText(savedPhone)
        // Without this first fetch, captchaKey stays empty for the first SMS-code request.
        viewModel.getCaptcha()
    }

    /**
     * Setting isChecked fires the checkbox listener only when the state actually changes, which
     * stops an endless back-and-forth with LoginActivity.
     */
    fun setFragmentsEnabled(enabled: Boolean) {
        requireView().findViewById<GaiaButton>(R.id.btn_login).setEnabled(enabled)
        requireView().findViewById<CheckBox>(R.id.check_box_agree_protocol).isChecked = enabled
    }

    fun setUserOrgType(type: UserOrgType?) {
        userOrgType = type
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
