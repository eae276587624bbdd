/*
 * Shows the verification result screen, with one button returning to MainActivity and one going
 * back as the system back key does.
 */
package com.brasaza.gaia.qrcode.activity

import android.content.Intent
import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.main.MainActivity
import kotlinx.android.synthetic.main.activity_coupon_verify_result.*
import unnamed.singleClick

class CouponVerifyResultActivity : BaseActivity() {
    override val layoutId = R.layout.activity_coupon_verify_result

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "核销结果"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        btn_back.singleClick {
            // MainActivity is started, and then this screen is finished so it leaves the back
            // stack.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        btn_continue_verify.singleClick { onBackPressed() }
    }

}
