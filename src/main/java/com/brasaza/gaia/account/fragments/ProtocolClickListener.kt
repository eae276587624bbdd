/*
 * Opens ServiceProtocolActivity from the fragment's activity, ignoring taps within interval ms of
 * the last accepted tap.
 */
package com.brasaza.gaia.account.fragments

import android.view.View

import com.brasaza.gaia.account.ServiceProtocolActivity

class ProtocolClickListener(private val interval: Long, private val fragment: LoginWithCodeFragment) :
        View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        if(System.currentTimeMillis()-lastClickTime>interval){
            lastClickTime = System.currentTimeMillis()
            val intent = android.content.Intent(fragment.activity, ServiceProtocolActivity::class.java)
            // When the fragment is detached, activity is null, so nothing opens, yet the throttle
            // window still restarts.
            fragment.activity?.startActivity(intent)
        }
    }

}
