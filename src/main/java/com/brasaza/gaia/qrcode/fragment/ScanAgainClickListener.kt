/*
 * Debounced listener for the rescan button that opens QRCodeScanActivity and finishes the activity
 * hosting the RepairVerifyFailedFragment, so back navigation skips the failed screen.
 */
package com.brasaza.gaia.qrcode.fragment

import android.content.Intent
import android.view.View
import com.brasaza.gaia.qrcode.activity.QRCodeScanActivity

/**
 * 扫描核销码点击事件封装
 */
class ScanAgainClickListener(
    private val interval: Long = 1000,
    private var lastClickTime: Long = 0,
    private val fragment: RepairVerifyFailedFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // lastClickTime starts at 0, so the first click always passes.
        if (System.currentTimeMillis() - lastClickTime > interval) {
            lastClickTime = System.currentTimeMillis()
            //重新打开扫码界面
            val intent = Intent (fragment.activity, QRCodeScanActivity::class.java)
            fragment.activity?.startActivity(intent)
            fragment.activity?.finish()
        }
    }
}
