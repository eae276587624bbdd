/*
 * Drives a password login screen. The fragment reads the phone, password and image-captcha fields
 * and sends them, with the chosen organization type, to LoginWithPwdVM. It then reacts to the view
 * model's captcha and login states. Each loaded captcha sets captchaKey, which the next login
 * request carries; until one loads, the key is empty. A successful login saves the name, password
 * and org type in default MMKV, where initData reads them back into the fields. It then opens shop
 * selection, the main screen or a new-password screen.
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
import com.brasaza.gaia.account.ForgetPwdActivity
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.SelectShopActivity
import com.brasaza.gaia.account.ServiceProtocolActivity
import com.brasaza.gaia.account.SetNewPwdActivity
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.account.model.RequestLoginPwd
import com.brasaza.gaia.account.model.UserInfo
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.account.viewmodel.LoginWithPwdVM
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.ImgVerificationCodeView
import com.brasaza.gaia.main.MainActivity
import com.tencent.mmkv.MMKV
import unnamed.BaseFragment
import unnamed.ErrorHandler
import unnamed.StringUtils
import unnamed.getViewModel

class LoginWithPwdFragment : BaseFragment() {

    private val tag = LoginWithPwdFragment::class.java.simpleName!!

    //用户在登录前选择的身份,如果登录前没选择身份,则该属性值为空
    private var orgType: UserOrgType? = null

    //图形验证码对应的key,提交登录时使用
    var captchaKey: String = ""

    /**
     * getViewModel runs on first access through viewModel, not when the fragment is built.
     */
    private val viewModelLazy = lazy {
        getViewModel(LoginWithPwdVM::class, null, null)
    }

    private val viewModel : LoginWithPwdVM
        get() = viewModelLazy.value

    fun setOrgType(type: UserOrgType?) {
        // A null type is kept as is and later saved as a null org key.
        orgType = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null parent, so the layout's root params are not resolved against a
        // container.
        return inflater.inflate(R.layout.fl_login_pwd, null)
    }

    /**
     * requireView() throws if no view exists yet, so this must run after onCreateView.
     */
    override fun initArguments() {
        //忘记密码
        val tv_forget_pwd = requireView().findViewById<TextView>(R.id.tv_forget_pwd)
        // The listener captures this local, so it persists between clicks. For example, taps at
        // 5000 ms and 5800 ms open the screen once, because the second falls within 1000 ms.
        var lastClickTime = 0L
        tv_forget_pwd.setOnClickListener {
            //防止快速点击
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                val intent = Intent(activity, ForgetPwdActivity::class.java)
                activity?.startActivity(intent)
            }
        }
        //重试
        requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).setOnRetryListener {
            // The old typed code is cleared before a new captcha is requested.
            requireView().findViewById<EditText>(R.id.edit_pic_code).setText(null)
            viewModel.getCaptcha()
        }
        //登录
        val btn_login = requireView().findViewById<GaiaButton>(R.id.btn_login)
        btn_login.setOnClickListener {
            val phone = requireView().findViewById<EditText>(R.id.edit_phone).text?.toString()
            val code = requireView().findViewById<EditText>(R.id.edit_code).text?.toString()
            val picCode = requireView().findViewById<EditText>(R.id.edit_pic_code).text?.toString()
            // Field values are passed as read, possibly empty, with no checks here. captchaKey is
            // empty if no captcha has loaded.
            val pwd = RequestLoginPwd(phone,code,captchaKey,picCode)
            viewModel.login(pwd,orgType)
        }
        //用户协议
        val tv_protocol = requireView().findViewById<TextView>(R.id.tv_protocol)
        tv_protocol.setOnClickListener {
            val intent = Intent(activity, ServiceProtocolActivity::class.java)
            activity?.startActivity(intent)
        }
        //勾选服务协议
        val check_box_agree_protocol = requireView().findViewById<CheckBox>(R.id.check_box_agree_protocol)
        check_box_agree_protocol.setOnCheckedChangeListener { _, isChecked ->
            //改变所在Activity相关的属性
            (activity as? LoginActivity)?.setFragmentsEnabled(isChecked)
        }
    }

    override fun initView() {
        super.initView()
        observe(viewModel.captchaState){ state ->
            //加载验证码
            val view_img_code = requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code)
            view_img_code.setLoadState(state)
            if (state is LoadState.Loaded) {
                // The non-null assertion throws if a Loaded state carries no ImgCaptcha.
                captchaKey = state.data<ImgCaptcha>()!!.captcha_key
            }
            if (state is LoadState.LoadError) {
                // Cleared so a failed captcha does not leave an old key for the next login.
                captchaKey = ""
            }
        }
        //登录
        observe(viewModel.loadState){ loadState ->
            if (loadState is LoadState.Loading) {
                // Touch stays off while the request runs; both Loaded and LoadError turn it back
                // on.
                setTouchEventEnabled(false)
                requireView().findViewById<GaiaButton>(R.id.btn_login).showProgressBar = true
            }
            if (loadState is LoadState.Loaded) {
                setTouchEventEnabled(true)
                requireView().findViewById<GaiaButton>(R.id.btn_login).showProgressBar = false
                val userInfo = loadState.data<UserInfo>()!!
                val mmkv = MMKV.defaultMMKV()
                //保存用户信息到本地
                mmkv.putString("MMKV_KEY_OF_USER_NAME", StringUtils.valueOrFallback(StringUtils.valueOrFallback(userInfo.lastLoginKey,userInfo.username),userInfo.phone))
                mmkv.putString("MMKV_KEY_OF_PASSWORD", userInfo.password)
                mmkv.putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE",orgType?.key)
                // Committed before navigation so that initData can show these values on the next
                // start.
                mmkv.commit()
                // A null hasPassword fails this check and leads to the new-password screen.
                if (userInfo.hasPassword == true) {
                    //直接进入应用
                    if (userInfo.lastLoginOrgId.isNullOrBlank()) {
                        //lastLoginOrgId为空说明当前用户从来都没有设置过店铺,需要跳转到店铺选择界面
                        val bundle = Bundle()
                        // The flag travels inside a nested bundle under KEY_OF_PARA_BUNDLE, not as
                        // a direct intent extra.
                        bundle.putBoolean("KEY_OF_FIRST_SET_SHOP", true)
                        val intent = Intent(activity, SelectShopActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        // This branch leaves the login activity open, unlike the main-screen
                        // branch, which finishes it.
                        activity?.startActivity(intent)
                    } else {
                        val intent = Intent(activity, MainActivity::class.java)
                        activity?.startActivity(intent)
                        activity?.finish()
                    }
                } else {
                    //跳转到设置新密码界面
                    val intent = Intent(activity, SetNewPwdActivity::class.java)
                    activity?.startActivity(intent)
                }
            }
            if (loadState is LoadState.LoadError) {
                setTouchEventEnabled(true)
                requireView().findViewById<GaiaButton>(R.id.btn_login).showProgressBar = false
                ErrorHandler.handleError(loadState.exception)
                // On error code 1002 the captcha is reset: the typed code is cleared and a click
                // on the captcha view runs its own refresh handling.
                if (loadState.code == 1002) {
                    //清空图形验证码
                    requireView().findViewById<EditText>(R.id.edit_pic_code).setText("")
                    //自动刷新验证码
                    requireView().findViewById<ImgVerificationCodeView>(R.id.view_img_code).performClick()
                }
                //登录失败，设置推送别名
                JPushInterface.setAlias(context, 200, "login_fail")
            }
        }

    }

    override fun initData() {
        //界面显示本地数据
        val mmkv = MMKV.defaultMMKV()
        // Both fall back to empty strings when nothing was saved.
        val userName = mmkv.getString("MMKV_KEY_OF_USER_NAME", "")
        val password = mmkv.getString("MMKV_KEY_OF_PASSWORD", "")
        requireView().findViewById<EditText>(R.id.edit_phone).setText(userName)
        requireView().findViewById<EditText>(R.id.edit_code).setText(password)
        //加载图形验证码
        viewModel.getCaptcha()
    }

    /**
     * Besides the button, this sets the agreement box. If the box's state changes, its listener
     * pushes the same value to LoginActivity.
     */
    fun setLoginEnabled(enabled: Boolean) {
        requireView().findViewById<GaiaButton>(R.id.btn_login).isEnabled = enabled
        requireView().findViewById<CheckBox>(R.id.check_box_agree_protocol).isChecked = enabled
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
