/*
 * Camera scan screen built on BaseCaptureFragment. It sets the capture helper to one full-screen
 * scan with beep and vibration and hands each decoded code to codeCallback. It also wires a
 * manual-input button that opens QRCodeInputActivity and a flashlight toggle. Each button ignores
 * clicks within 1000 ms of its last accepted click. lightOn holds the flashlight state, and
 * updateLightUi redraws the icon and label from it, so the hardware call and the redraw must both
 * follow any change to it.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.qrcode.activity.QRCodeInputActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class QRCodeCaptureFragment : BaseCaptureFragment() {
    // 手电筒是否打开
    private var lightOn = false
    /**
     * Receives each scanned code. The default does nothing, so the host must assign it before
     * results reach anywhere.
     */
    var codeCallback: (String) -> Unit = {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.input_code).setOnClickListener(object :
            View.OnClickListener {
            // Kept per listener and starting at 0, so the first click always passes the 1000 ms
            // check. A second tap 400 ms later is dropped.
            private var lastInputTime: Long = 0

            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastInputTime > 1000) {
                    //防止重复点击
                    lastInputTime = System.currentTimeMillis()
                    // 埋点--点击手动输码
                    AnalyticsTracker.track(
                        "app_qr_verify",
                        "app_qr_verify_page",
                        "app_click_coupon_verify_input"
                    )
                    val activity: BaseActivity? = activity as? BaseActivity
                    activity?.startActivity(Intent(activity, QRCodeInputActivity::class.java))
                }
                // Sits outside the debounce check, so analytics records every tap, including
                // ignored ones.
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })
        captureHelper
            .setPlayBeep(true)      // 设置扫码后播放声音
            .setVibrate(true)       // 设置震动
            .setContinuousScan(false)//是否连续扫码
            .setFullScreenScan(true)    //是否全屏扫

        // 手电筒
        requireView().findViewById<ImageView>(R.id.iv_light).setOnClickListener(object :
            View.OnClickListener {
            private var lastLightTime: Long = 0

            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastLightTime > 1000) {
                    //防止重复点击
                    lastLightTime = System.currentTimeMillis()
                    // Flipped before the flashlight call so the hardware and updateLightUi both
                    // use the same new value.
                    lightOn = !lightOn
                    captureHelper
                        .getFlashlight()
                        .setLightOn(lightOn)    //打开或关闭手电筒
                    updateLightUi()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })

        // Draws the initial off icon and label, since lightOn starts false.
        updateLightUi()
    }

    private fun updateLightUi() {
        requireView().findViewById<ImageView>(R.id.iv_light)
            .setImageResource(if (lightOn) R.mipmap.ic_light_on else R.mipmap.ic_light_off)
        requireView().findViewById<TextView>(R.id.tv_light)
            .text = if (lightOn) "轻触关闭" else "轻触开启"
    }

    override fun onScanResult(code: String): Boolean {
        codeCallback.invoke(code)
        return true
    }

    override fun getLayoutId(): Int = R.layout.fragment_gaia_capture
}
