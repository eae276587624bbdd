/*
 * Hosts a DWebView page in a fragment and connects calls from that page to native actions.
 * initArguments applies the WebView settings and, when the debug flag is set, wires a panel that
 * opens a typed URL in TestWebViewActivity. The first showWebPage call loads the fixed URL and
 * attaches a client that shows and dismisses a progress dialog around each page load, plus a JS
 * object that sends page calls to jsHandler; later calls only reload. jsHandler dispatches by
 * action name: it can finish the activity, clear a stored value and open LoginActivity, toggle
 * MainActivity's tabs, or open a store picker whose result goes back through the
 * CompletionHandler. firstLoad is the only state kept between calls.
 */
package com.brasaza.gaia.main.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.js.KWebJsInterface
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.main.TestWebViewActivity
import com.brasaza.gaia.main.model.JSModelNameValuePairs
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import unnamed.BaseFragment
import unnamed.DateUtils
import unnamed.GroupSelectorPopup
import unnamed.GsonHelper
import unnamed.ToastHelper
import unnamed.UserSession
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

class DataFragment : BaseFragment() {

    /**
     * Backs isDebugEnabled; the value is computed once on first access and is false as written.
     */
    private val debugLazy = lazy {
        false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        // The panel's visibility and its button listener follow the same flag, so the button is
        // only wired when the panel is shown.
        requireView().findViewById<LinearLayout>(R.id.view_debug_web).isVisible = isDebugEnabled()
        if (isDebugEnabled()) {
            requireView().findViewById<EditText>(R.id.et_url)
                .setText(SpannableStringBuilder("http://172.20.28.67:9001"))
            requireView().findViewById<GaiaButton>(R.id.btn_push_debug).setOnClickListener {
                // The EditText is read at click time, so edits made after setup are used; an empty
                // field shows a toast instead of launching.
                val url =
                    requireView().findViewById<EditText>(R.id.et_url)
                if (url.text.toString().isNotEmpty()) {
                    val para = Bundle()
                    para.putString("KEY_OF_URL", url.text.toString())
                    val intent = Intent(activity, TestWebViewActivity::class.java)
                    // The URL is placed in a Bundle, and that Bundle is stored as one extra rather
                    // than as a direct string extra.
                    intent.putExtra("KEY_OF_PARA_BUNDLE", para)
                    activity?.startActivity(intent)
                } else {
                    ToastHelper.show("请输入url")
                }
            }
        }

        // Settings are applied here, each time initArguments runs; loading the page is left to
        // showWebPage.
        val webView = requireView().findViewById<DWebView>(R.id.web_view)
        configureWebView(webView)
    }

    /**
     * Cleared by the first showWebPage call so the client and JS object are attached only once.
     */
    private var firstLoad = true

    /**
     * Uses requireView, so it throws if called while the fragment has no view. Example: the first
     * call loads getWebUrl(); a second call reloads whatever page is current.
     */
    fun showWebPage() {
        if (firstLoad) {
            requireView().findViewById<DWebView>(R.id.web_view).loadUrl(getWebUrl())
            val client = LoadCallbackClient().apply {
                setOnPageStartCallback { _, _ ->
                    showProgressDialog()
                }
                setOnPageFinishCallback { _, _ ->
                    dismissProgressDialog()
                }
            }
            requireView().findViewById<DWebView>(R.id.web_view).webViewClient = client
            // Registered with a null namespace; every bridged call passes its action, params and
            // handler straight to jsHandler.
            requireView().findViewById<DWebView>(R.id.web_view).addJavascriptObject(
                KWebJsInterface(activity) { action, params, handler ->
                    jsHandler(action, params, handler)
                },
                null
            )
            firstLoad = false
        } else {
            requireView().findViewById<DWebView>(R.id.web_view).reload()
        }
    }

    /**
     * An inner class so its callbacks can reach the fragment's progress dialog; a callback that
     * was never set is skipped.
     */
    inner class LoadCallbackClient : WebViewClient() {
        private var onPageStartCallback: ((WebView?, String?) -> Unit)? = null
        private var onPageFinishCallback: ((WebView?, String?) -> Unit)? = null

        fun setOnPageStartCallback(callback: (WebView?, String?) -> Unit) {
            onPageStartCallback = callback
        }

        fun setOnPageFinishCallback(callback: (WebView?, String?) -> Unit) {
            onPageFinishCallback = callback
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The callback runs after the base class, then the event is logged with a timestamp
            // that includes the zone offset.
            onPageStartCallback?.invoke(view, url)
            Log.d(
                "DataWeb",
                "StartLoad:$url,Time:${DateUtils.formatDate(Date(), "yyyy-MM-dd'T'HH:mm:ssZ")}"
            )
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            onPageFinishCallback?.invoke(view, url)
            Log.d(
                "DataWeb",
                "EndLoad:$url,Time:${DateUtils.formatDate(Date(), "yyyy-MM-dd'T'HH:mm:ssZ")}"
            )
        }
    }

    private fun jsHandler(action: String, params: List<String>, handler: CompletionHandler<Any>) {
        // An action not listed here does nothing and leaves the handler uncompleted.
        when (action) {
            "setWebviewClose" -> {
                (activity as? BaseActivity)?.finish()
            }

            "useLoginServe" -> {
                // Removes the value stored under this key before opening LoginActivity and
                // finishing the host, so the login screen starts without it.
                val mmkv = MMKV.defaultMMKV()
                val key = "MMKV_KEY_OF_TICKET"
                mmkv.removeValueForKey(key)

                (activity as? BaseActivity)?.apply {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }

            "setTabBar" -> {

                // Only the first param is parsed. With no params or unparseable JSON the model is
                // null, so setTabsVisible receives false and the tabs are hidden.
                val tabBarModel = params.firstOrNull()?.let { json ->
                    runCatching {
                        GsonHelper.gson
                            .fromJson(json, JSModelNameValuePairs::class.java)
                    }.getOrNull()
                }

                // Posted to the UI thread because the tab views are changed there.
                activity?.runOnUiThread {
                    (activity as? MainActivity)?.setTabsVisible(tabBarModel?.nameValuePairs?.visible == true)
                }
            }

            "changeOrg" -> {
                showShopPicker(handler)
            }

            "regLoginStatusChange" -> {

            }
        }
    }

    /**
     * The popup is anchored to view_select_shop_line with a 42dp value converted to pixels. It
     * lists only orgs whose type equals the STORE key; if the user info or its org list is null,
     * null is passed.
     */
    private fun showShopPicker(handler: CompletionHandler<Any>) {

        GroupSelectorPopup.create(
            requireView().findViewById<View>(R.id.view_select_shop_line).context,
            dp2px(42.0f)
        )
            .setOrganizations(
                UserSession.userInfo?.orgs?.filter { it.orgType == UserOrgType.STORE.key }, 1
            )
            .setOnItemSelected { item, window ->

                if (item.orgId.isNullOrEmpty()) {
                    // An item with a null or empty orgId is answered with an empty data array.
                    // Otherwise the chosen item is serialized as a one-element array. code is 0 in
                    // both cases.
                    handler.complete(
                        JSONObject()
                            .put("code", 0)
                            .put("msg", "")
                            .put("data", JSONArray())
                    )
                } else {
                    handler.complete(
                        JSONObject()
                            .put("code", 0)
                            .put("msg", "")
                            .put("data", JSONArray(GsonHelper.toJson(listOf(item))))
                    )
                }
                // The window is dismissed only after the handler has been completed.
                window?.dismiss()
            }
            .showPopup(requireView().findViewById<View>(R.id.view_select_shop_line))

    }

    /**
     * JavaScript must be enabled for the bridge to work, so the lint warning about it is
     * suppressed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: DWebView) {
        val webSettings = webView.settings
        //如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setSupportZoom(false)// 设置是否可以缩放，默认true
        webSettings.useWideViewPort = true// 设置此属性，可任意比例缩放。
        webSettings.loadWithOverviewMode = true// 缩放至屏幕的大小
        webSettings.defaultTextEncodingName = "utf-8"// 设置编码格式
        webSettings.loadsImagesAutomatically = true
        webSettings.supportMultipleWindows()
        webView.requestFocusFromTouch()
        webSettings.allowFileAccess = true
        webSettings.javaScriptEnabled = true    //启用js
        webSettings.javaScriptCanOpenWindowsAutomatically = true    //js可以打开窗口

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // Caching is disabled, so every load and reload goes back to the network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    }

    private fun isDebugEnabled(): Boolean {
        return debugLazy.value
    }

    private fun getWebUrl(): String {
        // The fixed address loaded by the first showWebPage call.
        return "https://web.example"
    }
}
