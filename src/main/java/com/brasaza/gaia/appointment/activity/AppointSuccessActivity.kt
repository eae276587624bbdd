/*
 * Confirms a finished appointment by showing the time string passed in the bundle under
 * KEY_OF_INTENT_TIME. Its back button leaves the screen through onBackPressed at most once per
 * second.
 */
package com.brasaza.gaia.appointment.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class AppointSuccessActivity: BaseActivity() {
    override val layoutId = R.layout.activity_appoint_success

    companion object {
        const val KEY_OF_INTENT_TIME = "KEY_OF_INTENT_TIME"
    }

    private val dateLazy by lazy {
        bundle.getString(KEY_OF_INTENT_TIME)
    }

    private fun getDate(): String? = dateLazy


    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        disableRefreshLayout()

        // When the bundle holds no such string, the view receives null and shows no text.
        findViewById<TextView>(R.id.tv_date).text = getDate()
        findViewById<GaiaButton>(R.id.btn_back).setOnClickListener(object :View.OnClickListener {
            var lastClickTime = 0L
            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                    // A second click within 1000 ms of the last accepted one is dropped, though
                    // the tracking call below still runs for it.
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis()
                        onBackPressed()
                    }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })
    }
}
