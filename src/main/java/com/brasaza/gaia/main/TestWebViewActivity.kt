/*
 * Hosts a DWebView that loads a URL taken from the activity's bundle and answers bridge calls from
 * the page. initView hides the toolbar, turns off pull-to-refresh, applies the WebView settings
 * and loads the URL. It then registers a KWebJsInterface whose callback sends each action name to
 * jsHandler. Actions can close the screen, clear a stored value and open login, or open a store
 * picker. The picker's choice goes back to the page through the CompletionHandler as a JSON object
 * with code, msg and data.
 */
package com.brasaza.gaia.main

import android.annotation.SuppressLint
import android.content.Intent
import android.util.TypedValue
import android.webkit.WebSettings
import com.brasaza.gaia.R
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.js.KWebJsInterface
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_test_web_view.*
import org.json.JSONArray
import org.json.JSONObject
import unnamed.GroupSelectorPopup
import unnamed.GsonHelper
import unnamed.UserSession
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

/**
 * <pre>
 * desc   : 测试界面 For [WebView]
 * </pre>
 */
class TestWebViewActivity : BaseActivity() {

    /**
     * Read from the bundle on first use in initView; it is null when the key is absent, and an
     * empty string is loaded instead.
     */
    private val urlLazy by lazy {
        bundle.getString("KEY_OF_URL")
    }

    override fun initView() {
        super.initView()

        toolbarConfig.toolbarVisible = false
        toolbarConfig.refresh()
        disableRefreshLayout()
        // Settings are applied before loadUrl so the first page already runs with JavaScript
        // enabled.
        configWebView(findViewById<DWebView>(R.id.web_view))

        findViewById<DWebView>(R.id.web_view).loadUrl(urlLazy ?: "")
        // Registered with a null namespace; page calls arrive as an action name, string params and
        // a handler used to reply.
        findViewById<DWebView>(R.id.web_view).addJavascriptObject(KWebJsInterface(this, this::jsHandler),null)
    }

    /**
     * Actions are matched by exact string and param is never read; only changeOrg replies through
     * handler, and unknown actions get no reply.
     */
    private fun jsHandler(action: String, param: List<String>, handler: CompletionHandler<Any>) {
        if ("setWebviewClose" == action) {
            finish()
        } else if ("useLoginServe" == action) {
            // The value is removed before LoginActivity starts, and finish drops this screen so
            // back does not return to it.
            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else if ("changeOrg" == action) {
            chooseType(handler)
        } else if ("regLoginStatusChange" == action) {
        }
    }

    /**
     * 修改javaScript 为 可用，因为 webView 默认 javaScript 是不可以使用的
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configWebView(web_view: DWebView) {
        //支持获取手势焦点，输入用户名、密码或其他
        web_view.requestFocusFromTouch()

        // Zoom is off, wide viewport with overview mode fits the page to the view width, and the
        // cache is bypassed so each load fetches fresh content.
        val webSettings = web_view.settings
        webSettings.allowFileAccess = true//设置可以访问文件
        webSettings.javaScriptEnabled = true//如果访问的页面中要与Javascript交互，则web_view必须设置支持Javascript
        webSettings.javaScriptCanOpenWindowsAutomatically = true//支持通过JS打开新窗口

        webSettings.setSupportZoom(false)//不支持缩放
        webSettings.useWideViewPort = true//将图片调整到适合web_view的大小
        webSettings.loadWithOverviewMode = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.setLoadsImagesAutomatically(true)
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        webSettings.supportMultipleWindows()
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

    }

    override val layoutId: Int
        get() {
        return R.layout.activity_test_web_view
    }


    /**
     * Only organizations whose orgType equals the STORE key are offered; a null userInfo or orgs
     * passes null. The 42dp argument is converted to pixels, e.g. 84 px at density 2.0.
     */
    private fun chooseType(handler: CompletionHandler<Any>) {
        GroupSelectorPopup.create(
            view_select_shop_line.context,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42f, resources.displayMetrics).toInt()
        )
            .setOrganizations(
                UserSession.userInfo
                    ?.orgs
                    ?.filter { it.orgType == UserOrgType.STORE.key },
                1
            )
            .setOnItemSelected { organization, popup ->

                if (organization.orgId.isNullOrEmpty()) {
                    // A choice with a null or empty orgId still replies with code 0, but with an
                    // empty data array.
                    handler.complete(
                        JSONObject()
                            .put("code", 0)
                            .put("msg", "")
                            .put("data", JSONArray())
                    )
                } else {
                    // Otherwise data is a one-element array holding the chosen organization,
                    // serialized to JSON and parsed back.
                    handler.complete(
                        JSONObject()
                            .put("code", 0)
                            .put("msg", "")
                            .put(
                                "data",
                                JSONArray(GsonHelper.toJson(listOf(organization)))
                            )
                    )
                }
                // Dismissed only after the reply has been sent; popup may be null.
                popup?.dismiss()
            }.showPopup(view_select_shop_line)
    }

    companion object

}
