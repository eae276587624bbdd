/*
 * Runs three independent account requests (image captcha, SMS verification code and password
 * setting), each publishing Loading, Loaded or LoadError through its own LiveData. Every method
 * launches a coroutine, wraps its AccountApi call with call(...).tryCatch() and routes success and
 * error into the matching state. getNoteCode validates its inputs locally and reaches the service
 * only when all checks pass. The three states share no data, so the methods can be called in any
 * order.
 */
package com.brasaza.gaia.account.viewmodel

import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.tryCatch
import kotlinx.coroutines.launch
import unnamed.AccountApi
import androidx.lifecycle.MutableLiveData
import unnamed.StringUtils

abstract class AccountCommonVM constructor(private val service: AccountApi) : BaseViewModel() {

    /**
     * Observers of each state see Loading first, then exactly one Loaded or LoadError for that
     * request.
     */
    val captchaState = MutableLiveData<LoadState>()
    val noteState = MutableLiveData<LoadState>()
    val pwdState = MutableLiveData<LoadState>()

    /**
     * 获取图形验证码
     */
    fun getCaptcha() =
        launch {
            // The first lambda posts Loading before the request. Only this call passes true; the
            // others rely on call's default.
            call({
                captchaState.value = LoadState.Loading
            }, true) { service.getImgCaptcha() }.tryCatch()
                .onSuccess {
                    captchaState.value = LoadState.Loaded(it)
                }
                .onError {
                    captchaState.value = LoadState.LoadError(it)
                }
        }

    /**
     * 发送验证码
     */
    fun getNoteCode(captcha: String?, captchaKey: String?, phone: String?) = launch {
        // Checks run in a fixed order and stop at the first failure, posting a LoadError with a
        // user-facing message and never calling the service. For example, a valid phone with
        // captcha "12a" passes three checks and stops at the length check.
        if(phone.isNullOrBlank()){
            noteState.value = LoadState.LoadError(StringUtils.toGaiaException("请输入手机号"))
            return@launch
        }

        if (!StringUtils.isPhoneNumber(phone)) {
            noteState.value = LoadState.LoadError(StringUtils.toGaiaException("请输入正确的手机号"))
            return@launch
        }

        if(captcha.isNullOrBlank()){
            noteState.value = LoadState.LoadError(StringUtils.toGaiaException("请输入右侧验证码"))
            return@launch
        }

        // isNullOrBlank's contract has smart-cast captcha, captchaKey and phone to non-null
        // String, which lets them go into the String map below.
        if (captcha.length != 4) {
            noteState.value = LoadState.LoadError(StringUtils.toGaiaException("图形验证码格式错误"))
            return@launch
        }

        if(captchaKey.isNullOrBlank()){
            noteState.value = LoadState.LoadError(StringUtils.toGaiaException("图形验证码key校验失败"))
            return@launch
        }

        call({
            noteState.value = LoadState.Loading
        }) {
            val params = HashMap<String, String>().apply {
                put("captcha", captcha)
                put("captcha_key", captchaKey)
                put("phone", phone)
            }
            service.sendVerifyCode(params)
        }.tryCatch()
            .onSuccess {
                noteState.value = LoadState.Loaded(it)
            }
            .onError {
                // Only this error path passes the extra argument 1002 to LoadError.
                noteState.value = LoadState.LoadError(it, 1002)
            }
    }

    /**
     * No local validation is done: any string, including an empty one, goes straight to
     * setPassword.
     */
    fun setPwd(password: String) = launch {
        call({
            pwdState.value = LoadState.Loading
        }) {
            val params = HashMap<String, String>().apply {
                put("password", password)
            }
            service.setPassword(params)
        }.tryCatch()
            .onSuccess {
                pwdState.value = LoadState.Loaded(it)
            }
            .onError {
                pwdState.value = LoadState.LoadError(it)
            }
    }

}
