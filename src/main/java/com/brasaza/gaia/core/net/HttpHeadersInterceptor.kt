/*
 * This OkHttp interceptor sets three headers on every request before sending it down the chain: a
 * Cookie holding the stored ticket, a pipe-separated device description and a new trace id. The
 * ticket is read on each request from the same MMKV key that GaiaResponse.unwrap removes on
 * logout, so requests after logout carry an empty ticket. The device string is built once, lazily,
 * and then reused.
 */
package com.brasaza.gaia.core.net

import android.content.Context
import android.os.Build
import android.view.WindowManager
import com.tencent.mmkv.MMKV
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response
import unnamed.AppHelper
import unnamed.DeviceInfo

class HttpHeadersInterceptor : Interceptor {

    /**
     * Fields go in this order, joined by "|": platform, OS, SDK, server type, app version
     * (lowercased with "v" removed, e.g. "V2.1" becomes "2.1"), brand, model, then display width
     * "x" height. If AppHelper.context is null on first use, the version and sizes read "null",
     * and the lazy value keeps that result.
     */
    private val klicenAgent: String by lazy {
        StringBuilder()
            .append("MOBILE|")                                              //客户端平台
            .append("Android|")                                             //系统
            .append("${Build.VERSION.SDK}|")                                //系统版本
            .append("GAIA_APP|")                                             //服务器类型
            .append("${AppHelper.context?.let { DeviceInfo.getVersionName(it) }?.toLowerCase()?.replace("v","")}|")                                            //应用版本
            .append("${Build.BRAND ?: "null"}|")                            //厂商
            .append("${Build.MODEL ?: "null"}|")                            //机型
            .append("${AppHelper.context?.run { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width }}x")                                                                             //宽度
            .append("${AppHelper.context?.run { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.height }}")                                                                            //高度
            .toString()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any value already set under the same name, so a Cookie set by the
        // caller is overwritten.
        var builder = request.newBuilder()
            .header(COOKIE, "ticket=${MMKV.defaultMMKV().getString("MMKV_KEY_OF_TICKET", "")}")
            .header(KLICEN_AGENT, klicenAgent)
            .header(X_TRACE_ID, UUID.randomUUID().toString().replace("-", ""))
            .url(request.url.newBuilder().build())

        val response = chain.proceed(builder.build())
        return response
    }

    companion object {
        private const val X_TRACE_ID = "X-TRACE-ID"
        private const val KLICEN_AGENT = "Klicen-Agent"
        private const val COOKIE = "Cookie"
    }
}
