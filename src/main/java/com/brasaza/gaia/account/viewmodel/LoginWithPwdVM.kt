/*
 * Checks the password-login form, then signs the user in and loads their profile, reporting
 * progress through loadState. The launched coroutine stops early with a toast when a field is
 * blank or the captcha is the wrong length. Otherwise it logs in, stores the returned ticket,
 * fetches user info for the corporation or store kind, and sets a push alias. A success saves the
 * profile to UserSession; any thrown error becomes LoadError.
 */
package com.brasaza.gaia.account.viewmodel

import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.account.model.RequestLoginPwd
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.on
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.launch
import unnamed.AccountApi
import unnamed.AppHelper
import unnamed.ToastHelper
import unnamed.UserSession
import androidx.lifecycle.MutableLiveData

class LoginWithPwdVM(private val service: AccountApi) : AccountCommonVM(service) {

    private val tag = LoginWithPwdVM::class.java.simpleName

    val loadState = MutableLiveData<LoadState>()

    fun login(request: RequestLoginPwd, targetKind: UserOrgType?) = launch {
        if (request.username.isNullOrBlank()) {
            ToastHelper.show("请输入用户名或手机号")
            return@launch
        }
        if (request.password.isNullOrBlank()) {
            ToastHelper.show("请输入密码")
            return@launch
        }
        if (request.captcha.isNullOrBlank()) {
            ToastHelper.show("请输入右侧验证码")
            return@launch
        }
        // The blank case is already rejected above, so this only catches lengths other than four,
        // such as "abc" or "12345".
        if (request.captcha?.length !=4) {
            ToastHelper.show("图形验证码格式错误")
            return@launch
        }

        val result = call(
            { loadState.postValue(LoadState.Loading) }
        ) {
            val response = service.loginByUsername(request)
            // Throwing here sends a missing payload to the error branch of result.on.
            val data = response.unwrap() ?: throw AppHelper.nullDataError
            UserSession.userId = data.id

            // 保存登录成功之后返回的ticket
            var isSuccess = MMKV.defaultMMKV().putString("MMKV_KEY_OF_TICKET", data.ticket).commit()
            // The write's result is checked, so user info is never fetched without a stored
            // ticket.
            if (!isSuccess) {
                throw Throwable("ticket保存失败")
            }

            // Any targetKind that is not a corporation, including null, falls back to the store
            // kind.
            val userInfoResponse = if (UserOrgType.isCorporation(targetKind?.key)) {
                service.getUserInfo(UserOrgType.CORPORATION.key)
            } else {
                service.getUserInfo(UserOrgType.STORE.key)
            }
            AppHelper.checkNullData(userInfoResponse) { it.data?.id.isNullOrBlank() }
            val id = userInfoResponse.data?.id
            if (!id.isNullOrBlank()) {
                JPushInterface.setAlias(
                    AppHelper.context,
                    200,
                    id + JPushInterface.getRegistrationID(AppHelper.context)
                )
            }
            userInfoResponse
        }
        result.on(success = {
            UserSession.userInfo = it
            it?.apply {
                // These are set only when the profile is non-null.
                lastLoginKey = request.username
                password = request.password
            }
            loadState.postValue(LoadState.Loaded(it))
        }, error = {
            loadState.postValue(LoadState.LoadError(it, 1002))
            Log.d(tag, "exception: $it")
        })
    }
}
