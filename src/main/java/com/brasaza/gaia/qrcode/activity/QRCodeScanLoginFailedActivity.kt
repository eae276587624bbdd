/*
 * Shows the failure message for a QR-code login and offers two ways on: scanning again or
 * returning to MainActivity.
 */
package com.brasaza.gaia.qrcode.activity

import android.content.Intent
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.main.MainActivity
import kotlinx.android.synthetic.main.activity_q_r_code_scan_login_failed.*

class QRCodeScanLoginFailedActivity : BaseActivity() {

    override val layoutId = R.layout.activity_q_r_code_scan_login_failed

    // When no message was passed, this is null and the title shows no text.
    private val message: String? by lazy { bundle.getString(KEY_OF_MESSAGE) }

    override fun initView() {
        super.initView()
        toolbarConfig.run {
            title = "扫码登录"
            refresh()
        }
        ic_title.text = message
        btn_re_scan.setOnClickListener {
            startActivity(Intent(this, QRCodeScanActivity::class.java))
            // Each button finishes this screen, so Back from the new screen does not return here.
            finish()
        }
        btn_back_workbench.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    companion object {
        const val KEY_OF_MESSAGE = "KEY_OF_MESSAGE"
    }
}
