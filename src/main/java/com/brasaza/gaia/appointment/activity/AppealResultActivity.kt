/*
 * Shows the outcome of an appeal, read from an AppealResult in the screen's bundle. The state icon
 * is chosen from the result text, and the result and message fill two text views. The back button
 * opens NotArriveOrderListActivity at most once per second.
 */
package com.brasaza.gaia.appointment.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppealResult
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class AppealResultActivity:BaseActivity() {

    override val layoutId = R.layout.activity_appeal_result

    companion object {
        const val KEY_APPEAL_RESULT = "KEY_OF_APPEAL_RESULT"
    }

    /**
     * Read once on first access and then cached. It is null when the bundle has nothing under
     * KEY_APPEAL_RESULT; then the icon stays as laid out and both texts are empty.
     */
    private val resultLazy by lazy {
        bundle.getParcelable<AppealResult>(KEY_APPEAL_RESULT)
    }

    private fun getResult(): AppealResult? = resultLazy


    override fun initView() {
        super.initView()
        disableRefreshLayout()
        getResult()?.let {
            it.appealResult?.let { result ->
                val isError = result.contains("失败") || result == "申述失败"
                if (isError) {
                    findViewById<ImageView>(R.id.iv_state).setImageResource(R.mipmap.ic_appeal_err)
                }
                if (!isError) {
                    findViewById<ImageView>(R.id.iv_state).setImageResource(R.mipmap.ic_appoint_success)
                }
            }
        }

        findViewById<TextView>(R.id.tv_result).text = getResult()?.appealResult ?: ""
        findViewById<TextView>(R.id.tv_dec).text = getResult()?.appealMsg ?: ""
        findViewById<GaiaButton>(R.id.btn_back).setOnClickListener(object :View.OnClickListener {
            var lastClickTime = 0L
            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                    // Starting lastClickTime at 0 lets the first click through. After a click at
                    // time t, another at t+800 ms is ignored, while one at t+1200 ms opens the
                    // list again.
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis()
                        startActivity(Intent(this@AppealResultActivity, NotArriveOrderListActivity::class.java))
                    }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })
    }

}
