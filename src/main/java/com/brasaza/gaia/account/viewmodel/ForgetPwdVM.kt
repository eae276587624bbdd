/*
 * Checks a phone number and a six-character SMS code, then logs in by phone through the account
 * service. On success it stores the returned user id in UserSession and the ticket and phone in
 * the default MMKV store. Progress reaches observers through loadState, and any failed result is
 * posted as LoadError with code 1002.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.launch
import unnamed.AccountApi
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession

class ForgetPwdVM(private val service: AccountApi) : AccountCommonVM(service) {
    val loadState = MutableLiveData<LoadState>()
    fun loginWithCode(code: String?, phone: String?) = launch {
        if (phone.isNullOrBlank()) {
            ToastHelper.show("请输入手机号")
            return@launch
        }
        if (!StringUtils.isPhoneNumber(phone)) {
            ToastHelper.show("请输入正确的手机号")
            return@launch
        }
        if (code == null) {
            ToastHelper.show("短信验证码错误，请重新输入")
            return@launch
        }
        // The length is checked after trimming, so "12345 " (trimmed length 5) is rejected.
        if (code.trim().length != 6) {
            ToastHelper.show("短信验证码错误，请重新输入")
            return@launch
        }
        val result = call({
            loadState.value = LoadState.Loading
        }, true) {
            val map = HashMap<String, String>()
            map["verifyCode"] = code
            map["phone"] = phone
            service.loginByPhone(map)
        }
        // A GaiaException thrown while handling a success becomes a Result.Error, so both failure
        // paths reach the single LoadError post below.
        val tempResult = try {
            if (result is Result.Success) {
                // If the response data is null, neither Loaded nor LoadError is posted.
                result.data?.let {
                    UserSession.userId = it.id
                    val kv = MMKV.defaultMMKV()
                    kv.putString("MMKV_KEY_OF_TICKET", it.ticket)
                    kv.putString("MMKV_KEY_OF_PHONE", it.phone)
                    // Both values are committed in one call after they are put.
                    kv.commit()
                    loadState.value = LoadState.Loaded(result.data)
                }
            }
            result
        } catch (e: GaiaException) {
            Result.Error(e)
        }
        if (tempResult is Result.Error) {
            loadState.value = LoadState.LoadError(tempResult.exception, 1002)
        }
    }
}
