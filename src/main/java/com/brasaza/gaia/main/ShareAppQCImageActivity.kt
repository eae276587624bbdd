package com.brasaza.gaia.main

import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.tencent.mmkv.MMKV
import unnamed.StringUtils

/**
 * 分享应用: the app's download link under a QR-code placeholder, for a friend to scan.
 */
class ShareAppQCImageActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_share_app_qc_image

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        toolbarConfig.apply {
            title = getString(R.string.str_share_app_title)
        }.refresh()
        // The link of the last version check, else the download page the update dialog falls back to.
        findViewById<TextView>(R.id.tv_download_url).text = StringUtils.valueOrFallback(
            MMKV.defaultMMKV().getString("KEY_OF_VERSION_UPDATE_SHORT_URL", ""),
            "http://download.example/mobile/app.html"
        )
    }
}
