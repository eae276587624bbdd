/*
 * Restores the logged-in user's profile on start-up. It picks the corporation or store profile
 * request from the cached org type, registers a push alias built from the user id, then puts the
 * profile into UserSession and caches the org type in MMKV. Observers of loadState see Loading,
 * then either Loaded with the profile or LoadError.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AccountApi
import unnamed.AppHelper
import unnamed.UserSession

class AutoLoginVM(private val service: AccountApi) : AccountCommonVM(service) {

    /**
     * Moves from Loading to exactly one of Loaded, carrying the user info, or LoadError for each
     * autoLogin run.
     */
    val loadState = MutableLiveData<LoadState>()

    fun autoLogin(): Job {
        return launch {
            loadState.value = LoadState.Loading
            call(null, true) {
                (if (UserOrgType.isCorporation(UserSession.loginUserOrgType)) {
                    service.getUserInfo(UserOrgType.CORPORATION.key)
                } else {
                    service.getUserInfo(UserOrgType.STORE.key)
                }).let {
                    // The predicate is true when the response has no data or the user id is null
                    // or blank.
                    AppHelper.checkNullData(it) { data ->
                        data.data?.id.isNullOrBlank()
                    }
                    val userData = it.data
                    if (userData != null && !userData.id.isNullOrBlank()) {
                        // The alias is the user id followed by the push registration id, so id
                        // "u1" and registration id "r9" give "u1r9"; it is skipped when there is
                        // no id.
                        JPushInterface.setAlias(
                            AppHelper.context,
                            200,
                            "${userData!!.id}${JPushInterface.getRegistrationID(AppHelper.context)}"
                        )
                    }
                    // Hands the response back unchanged so call receives the profile result.
                    it
                }
            }.run {
                // Starts as the call's own result and becomes an Error only if a GaiaException is
                // thrown while handling success, so both failure paths reach the single LoadError
                // step below.
                var result: Result<*> = this
                try {
                    if (this is Result.Success) {
                        val userInfoData = data!!

                        UserSession.userId = userInfoData.id
                        UserSession.userInfo = userInfoData
                        //如果没存loginUserType或用户信息org不为null就存一次
                        if (UserSession.loginUserOrgType == null || UserSession.userInfo?.orgType != null) {
                            with(MMKV.defaultMMKV()) {
                                if (UserOrgType.isCorporation(UserSession.userInfo?.orgType)) {
                                    putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", UserOrgType.CORPORATION.key)
                                } else {
                                    putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", UserOrgType.STORE.key)
                                }
                                // Runs before Loaded is posted, so the stored org type is already
                                // saved when observers react.
                                commit()
                            }
                        }
                        loadState.value = LoadState.Loaded(userInfoData)
                    }
                } catch (e: GaiaException) {
                    result = Result.Error(e)
                }
                if (result is Result.Error) {
                    loadState.value = LoadState.LoadError(result.exception)
                }
            }
        }
    }

}
