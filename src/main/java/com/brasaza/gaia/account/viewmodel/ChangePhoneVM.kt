/*
 * Validates a new phone number and SMS code, submits them, and on success puts the new number into
 * the session's business card and into MMKV. A failed check only shows a toast and leaves
 * loadState untouched. Request outcomes go to loadState, with errors tagged 1002.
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

class ChangePhoneVM(private val service: AccountApi) :AccountCommonVM(service) {

    val loadState = MutableLiveData<LoadState>()

    /**
     * Checks run in order (blank phone, phone format, code) and only the first failure is shown;
     * none of them sends a request.
     */
    fun changePhone(verifyCode: String?, phone: String?) = launch {
        if (phone == null || phone.isBlank()) {
            ToastHelper.show("请输入手机号")
        } else if (!StringUtils.isPhoneNumber(phone)) {
            ToastHelper.show("请输入正确手机号")
        } else if (verifyCode == null || verifyCode.trim().length != 6) {
            ToastHelper.show("短信验证码错误，请重新输入")
        } else {
            // Loading is set from the lambda given to call, not before it.
            call({
                loadState.value = LoadState.Loading
            }) {
                val data = HashMap<String, String>()
                data["verifyCode"] = verifyCode
                data["phone"] = phone
                service.changePhone(data)
            }.run {
                var result: Result<*> = this
                try {
                    if (this is Result.Success) {
                        val resp = data
                        //更新缓存中的手机号
                        UserSession.userInfo?.apply {
                            businessCard?.cardPhone = phone
                        }.let {
                            UserSession.userInfo = it
                            MMKV.defaultMMKV().putString("MMKV_KEY_OF_PHONE", phone).commit()
                        }
                        loadState.value = LoadState.Loaded(resp)
                    }
                } catch (e: GaiaException) {
                    result = Result.Error(e)
                }
                // Covers both a failed request and a GaiaException caught above.
                if (result is Result.Error) {
                    loadState.value = LoadState.LoadError(result.exception, 1002)
                }
            }
        }
    }
}
