/*
 * Logs a user in with a phone number and a six-character SMS code. After the inputs pass local
 * checks, call runs one block that logs in by phone, saves the user id and ticket, fetches the
 * user info for the corporation or store organization type, and sets a JPush alias. The block
 * returns the user-info result. On success that result is stored in UserSession.userInfo and
 * posted as Loaded. Otherwise loadState receives LoadError with code 1002.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.launch
import unnamed.AccountApi
import unnamed.AppHelper
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession

/**
 * 验证码登录
 */
class LoginWithCodeVM(private val service: AccountApi) : AccountCommonVM(service) {

    val loadState = MutableLiveData<LoadState>()

    /**
     * 验证短信验证码, 登录
     */
    fun loginWithCode(code: String?, phone: String?, userOrgType: UserOrgType?) = launch {
        if (phone.isNullOrBlank()) {
            ToastHelper.show("请输入手机号")
            return@launch
        }
        if (!StringUtils.isPhoneNumber(phone)) {
            ToastHelper.show("请输入正确手机号")
            return@launch
        }
        if (code == null) {
            ToastHelper.show("短信验证码错误，请重新输入")
            return@launch
        }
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
            val it = service.loginByPhone(map)
            // A null login payload throws here, so nothing is saved and no user info is fetched.
            val response = it.unwrap() ?: throw AppHelper.nullDataError
            UserSession.userId = response.id
            val kv = MMKV.defaultMMKV()
            kv.putString("MMKV_KEY_OF_TICKET", response.ticket)
            // User info is fetched only after commit reports success; otherwise the block throws
            // instead of returning a result.
            if (kv.commit()) {
                // A null userOrgType, or any type not recognized as a corporation, fetches the
                // STORE user info.
                val userInfoResult = if (UserOrgType.isCorporation(userOrgType?.key)) {
                    service.getUserInfo(UserOrgType.CORPORATION.key)
                } else {
                    service.getUserInfo(UserOrgType.STORE.key)
                }
                AppHelper.checkNullData(userInfoResult) {
                    userInfoResult.data?.id.isNullOrBlank()
                }
                val id = userInfoResult.data?.id
                // The alias is the id followed by the registration ID: id "u1" with registration
                // "abc" gives "u1abc". The 200 is the request sequence number passed to setAlias.
                if (!id.isNullOrBlank()) {
                    JPushInterface.setAlias(
                            AppHelper.context,
                            200,
                            id + JPushInterface.getRegistrationID(AppHelper.context))
                }
                // This user-info result, not the login response, is what call returns, so
                // result.data below holds user info.
                userInfoResult
            } else {
                throw Throwable("ticket保存失败")
            }
        }
        // A GaiaException raised while storing or posting the success is turned into a
        // Result.Error and reported below.
        val tempResult = try {
            if (result is Result.Success) {
                UserSession.userInfo = result.data
                loadState.value = LoadState.Loaded(result.data)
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
