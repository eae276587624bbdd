/*
 * Shows the service agreement and privacy policy by loading an HTML file bundled in assets into
 * the layout's WebView, with pull-to-refresh disabled.
 */
package com.brasaza.gaia.account

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import kotlinx.android.synthetic.main.activity_service_protocol.*

class ServiceProtocolActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_service_protocol

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "服务协议与隐私政策"
        }.refresh()

        disableRefreshLayout()

        /**
         * WebView 加载本地assets下的html资源
         */
        webview.webChromeClient = WebChromeClient()
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // an external browser.
        webview.webViewClient = WebViewClient()
        webview.loadUrl("file:///android_asset/app_protocol.html")

    }

}
