/*
 * Click listener that opens MainActivity from the activity hosting a RepairVerifyFailedFragment,
 * then finishes that activity.
 */
package com.brasaza.gaia.qrcode.fragment

import android.content.Intent
import android.view.View
import com.brasaza.gaia.main.MainActivity

/**
 * 回到首页点击事件封装
 */
class BackClickListener(
    private val interval: Long = 1000,
    private var lastClickTime: Long = 0,
    private val fragment: RepairVerifyFailedFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A click counts only if more than interval ms have passed since the last accepted one, so
        // with 1000 a quick double tap opens MainActivity once.
        if (System.currentTimeMillis() - lastClickTime > interval) {
            lastClickTime = System.currentTimeMillis()
            //跳转到首页
            val intent = Intent (fragment.activity, MainActivity::class.java)
            fragment.activity?.startActivity(intent)
            fragment.activity?.finish()
        }
    }
}
