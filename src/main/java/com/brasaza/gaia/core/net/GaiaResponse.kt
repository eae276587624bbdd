/*
 * Wraps a server reply (code, payload, message) and turns it into the payload for callers. unwrap
 * first handles the session-end codes: it shows a toast, deletes the stored ticket that
 * HttpHeadersInterceptor sends as a cookie, opens LoginActivity from the current BaseActivity and
 * finishes other stacked activities. It then throws GaiaException for any non-success code, so one
 * call can do both.
 */
package com.brasaza.gaia.core.net

import android.content.Intent
import androidx.annotation.Keep
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.tencent.mmkv.MMKV
import unnamed.ActivityStackManager
import unnamed.AppHelper
import unnamed.StringUtils
import unnamed.ToastHelper

@Keep
data class GaiaResponse<out T>(val code: Int, val data: T?, val msg: String? = null) {

    /**
     * Success means the code equals ServerCodes.SUCCESS, which is 0.
     */
    fun isSuccess() = code == ServerCodes.SUCCESS

    fun unwrap(needCheckNull: Boolean = false): T {
        // After the logout steps for 401 or 601, execution falls through to the check below, so
        // the caller still gets a GaiaException.
        if (code == ServerCodes.TOKEN_EXPIRED || code == 601) {
            ToastHelper.show(StringUtils.valueOrFallback(msg,"你已登出示例系统"))

            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")

            (ActivityStackManager.instance.currentActivity?.get() as? BaseActivity)?.apply {
                startActivity(Intent(this, LoginActivity::class.java))
            }

            // Close every open screen except the login screen
            ActivityStackManager.instance.activityStack?.apply {
                forEach {
                    if (it?.javaClass != LoginActivity::class.java) {
                        it?.finish()
                    }
                }
            }
        }

        if (!isSuccess()) {
            throw GaiaException(this)
        }

        if (needCheckNull && data == null) {
            throw AppHelper.nullDataError
        }

        return data as T
    }
}
