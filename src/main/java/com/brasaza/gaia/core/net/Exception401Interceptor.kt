/*
 * Treats HTTP 401 or 601 as a lost session. It resets the push alias, shows a toast, removes the
 * stored ticket, opens LoginActivity and finishes every other activity. The response itself is
 * still returned unchanged to the caller.
 */
package com.brasaza.gaia.core.net

import android.content.Intent
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.tencent.mmkv.MMKV
import okhttp3.Interceptor
import okhttp3.Response
import unnamed.ActivityStackManager
import unnamed.ToastHelper

class Exception401Interceptor : Interceptor {
    private val TAG = Exception401Interceptor::class.java.simpleName!!

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 401 || response.code == 601) {
            try {
                JPushInterface.setAlias(ActivityStackManager.instance.currentActivity?.get(), 200, "login_fail")
            } catch (t: Throwable) {
                // Alias reset is best effort; logout continues regardless
            }
            ToastHelper.show("你已登出蓝海系统")
            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
            val activity = ActivityStackManager.instance.currentActivity?.get()
            // The login screen opens only when the current activity is a BaseActivity, but the
            // stack is cleared either way.
            if (activity is BaseActivity) {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            }
            // Only LoginActivity instances survive; MainActivity is finished too.
            ActivityStackManager.instance.activityStack?.forEach {
                if (it?.javaClass != LoginActivity::class.java) {
                    it?.finish()
                }
            }
        }

        Log.d(TAG, "${response.body}")
        return response
    }
}
