/*
 * Confirmation screen with pull-to-refresh turned off and a single back button that leaves it
 * through onBackPressed.
 */
package com.brasaza.gaia.account

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton

class FeedbackResultActivity : BaseActivity() {

    override val layoutId = R.layout.activity_feedback_result

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        val btn = findViewById<GaiaButton>(R.id.btn_back)
        // Captured by the listener, so clicks within 1000 ms of the last accepted one are ignored.
        var lastClickTs = 0L
        btn.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTs > 1000) {
                lastClickTs = System.currentTimeMillis()
                onBackPressed()
            }
        }

    }

}
