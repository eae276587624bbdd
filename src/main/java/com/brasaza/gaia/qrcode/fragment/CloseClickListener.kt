/*
 * Debounced click listener that finishes the activity hosting a QRCodeCouponInputFragment; clicks
 * within interval ms of the last accepted click are ignored.
 */
package com.brasaza.gaia.qrcode.fragment

import android.view.View

/**
 * 返回按钮点击事件封装
 */
class CloseClickListener(
    private val interval: Long = 1000,
    private var lastClickTime: Long = 0,
    private val fragment: QRCodeCouponInputFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (System.currentTimeMillis() - lastClickTime > interval) {
            lastClickTime = System.currentTimeMillis()
            fragment.activity?.finish()
        }
    }
}
