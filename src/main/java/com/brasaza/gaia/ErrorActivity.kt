/*
 * Shows a full-screen error layout whose restart button opens WelcomeActivity and finishes this
 * screen, so going back does not return to the error page.
 */
package com.brasaza.gaia

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton

class ErrorActivity : BaseActivity() {
    override val isFullScreen: Boolean
        get() {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        val mTvRestart = findViewById<GaiaButton>(R.id.tv_restart)
        mTvRestart.setOnClickListener(object : View.OnClickListener {
            private var lastClickTime: Long = 0
            override fun onClick(v: View) {
                // Taps within 1000 ms of the last accepted one are ignored, so a double tap starts
                // WelcomeActivity only once; lastClickTime starting at 0 lets the first tap
                // through.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis()
                    val intent = Intent(this@ErrorActivity, WelcomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }
}
