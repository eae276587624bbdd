/*
 * Drops taps that come within interval ms of the last accepted one, and sends the typed code,
 * phone and org type to loginWithCode.
 */
package com.brasaza.gaia.account.fragments

import android.view.View
import android.widget.EditText

import com.brasaza.gaia.R

class ClickThrottleListener(private val interval: Long, private val fragment: LoginWithCodeFragment) :
        View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        // The check is strictly greater: with interval 1000, a tap exactly 1000 ms after the last
        // accepted one is still dropped.
        if(System.currentTimeMillis()-lastClickTime>interval){
            lastClickTime = System.currentTimeMillis()
            fragment.viewModel.loginWithCode(fragment.requireView().findViewById<EditText>(R.id.edit_code).text
                    ?.toString(), fragment.requireView().findViewById<EditText>(R.id.edit_phone).text
                    ?.toString(), fragment.userOrgType)
        }
    }
}
