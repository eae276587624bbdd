/*
 * Debounced query button listener that reads the code from the fragment's edit_coupon_code. Blank
 * input shows a message dialog; otherwise it asks the fragment's viewModel to fetch coupon info,
 * whose result the fragment observes.
 */
package com.brasaza.gaia.qrcode.fragment

import android.view.View
import kotlinx.android.synthetic.main.fragment_q_r_code_coupon_input.*
import unnamed.CancelDialogs

/**
 * 查询按钮点击事件封装
 */
class QueryClickListener(
    private val interval: Long = 1000,
    private var lastClickTime: Long = 0,
    private val fragment: QRCodeCouponInputFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (System.currentTimeMillis() - lastClickTime > interval) {
            lastClickTime = System.currentTimeMillis()
            val couponCode =
                fragment.edit_coupon_code.text.toString()
            // isBlank also rejects whitespace-only input, such as three spaces.
            if (couponCode.isBlank()) {
                CancelDialogs.showMessageDialog(fragment, "无法识别核销码")
            } else {
                fragment.viewModel.getCouponInfo(couponCode)
            }
        }
    }
}
