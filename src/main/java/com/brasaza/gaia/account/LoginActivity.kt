/*
 * Runs the login screen: two login fragments, one using a code and one using a password, share one
 * container, and two shop-type tabs choose the organisation type that both fragments receive.
 * initView runs initFragments first, which adds both fragments and wires the phone/account tabs
 * that swap them by show/hide. It then wires the shop-type tabs and selects index 0. Each fragment
 * is created once through its lazy holder, so every accessor call reaches the same instance.
 */
package com.brasaza.gaia.account

import android.view.View
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.account.fragments.LoginWithCodeFragment
import com.brasaza.gaia.account.fragments.LoginWithPwdFragment
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class LoginActivity : BaseActivity() {

    private val tag = LoginActivity::class.java.simpleName

    override val needToolbar = false
    override val layoutId: Int = R.layout.activity_login
    override val isImmersion = true

    /**
     * Lazy holders keep one instance per fragment, so the transactions and the setters below all
     * act on the fragments actually added to the container.
     */
    private val codeFragmentLazy = lazy { LoginWithCodeFragment() }
    private val pwdFragmentLazy = lazy { LoginWithPwdFragment() }

    /**
     * Set only by selectShopType: STORE for index 0, CORPORATION for 1, otherwise null.
     */
    private var orgType: UserOrgType? = null
    
    override fun initView() {
        disableRefreshLayout()

        initFragments()
        // Array order fixes the index passed to selectShopType: 0 is the single shop tab, 1 the
        // group shop tab.
        val typeList = arrayOf(findViewById<TextView>(R.id.tv_single_shop),findViewById<TextView>(R.id.tv_group_shop))

        typeList.forEachIndexed {
            index, s -> s.setOnClickListener { 
                selectShopType(index)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }
        // Default selection, so both fragments receive STORE before any tap.
        selectShopType(0)
    }

    override fun initData() {
        super.initData()
        baseMainVM.loadVersionUpdate()
    }

    private fun initFragments() {
        // Both fragments are added once and then toggled with show/hide, so switching tabs does
        // not recreate them.
        var tran = supportFragmentManager.beginTransaction()
        tran.add(R.id.fl_login_container, codeFragment())
        tran.add(R.id.fl_login_container, pwdFragment())
        tran.show(codeFragment())
        tran.hide(pwdFragment())
        tran.commit()

        // taps within one second of the last handled tap are ignored
        var clickTimePhone = 0L
        findViewById<TextView>(R.id.tv_login_phone).setOnClickListener {
            // The timestamp starts at 0, so the first tap always passes. After a handled tap at
            // 5000 ms, a tap at 5800 ms is ignored, but it is still tracked below.
            if (System.currentTimeMillis() - clickTimePhone > 1000)
            {
                clickTimePhone = System.currentTimeMillis()
                // A committed transaction cannot be reused, so each switch starts a new one in the
                // shared variable.
                tran = supportFragmentManager.beginTransaction()
                tran.hide(pwdFragment())
                tran.show(codeFragment())
                tran.commit()

                // Tab styles are swapped so the checked tab matches the fragment now shown.
                findViewById<TextView>(R.id.tv_login_phone).setTextAppearance(R.style.Login_Tab_Checked)
                findViewById<TextView>(R.id.tv_login_account).setTextAppearance(R.style.Login_Tab_Normal)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
    
        }

        // Each tab has its own timestamp, so switching straight from one tab to the other is not
        // blocked.
        var clickTimeAccount = 0L
        findViewById<TextView>(R.id.tv_login_account).setOnClickListener {
            if (System.currentTimeMillis() - clickTimeAccount > 1000)
            {
                clickTimeAccount = System.currentTimeMillis()
                tran = supportFragmentManager.beginTransaction()
                tran.hide(codeFragment())
                tran.show(pwdFragment())
                tran.commit()

                findViewById<TextView>(R.id.tv_login_account).setTextAppearance(R.style.Login_Tab_Checked)
                findViewById<TextView>(R.id.tv_login_phone).setTextAppearance(R.style.Login_Tab_Normal)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Forwards one flag to both fragments, whose setters have different names.
     */
    fun setFragmentsEnabled(enabled: Boolean)
    {
        codeFragment().setFragmentsEnabled(enabled)
        pwdFragment().setLoginEnabled(enabled)
    }


    private fun selectShopType(position: Int)
    {
        // Only values above 1 are rejected. With -1, both views resolve to null and stay unstyled,
        // both underlines are hidden, and null is sent as the org type.
        if (position > 1) return
        var check = when(position)
        {
            0 -> findViewById<TextView>(R.id.tv_single_shop)
            1 -> findViewById<TextView>(R.id.tv_group_shop)
            else -> null
        }
        var nocCheck = when(position)
        {
            0 -> findViewById<TextView>(R.id.tv_group_shop)
            1 -> findViewById<TextView>(R.id.tv_single_shop)
            else -> null
        }

        check?.apply {
            background = context.getDrawable(R.drawable.bg_login_shop_type_button_select)
            setTextColor(context.getColor(R.color.primary_c1))
            setTextAppearance(R.style.text_style_bold)
        }

        nocCheck?.apply {
            background = context.getDrawable(R.drawable.bg_login_shop_type_button_normal)
            setTextColor(context.getColor(R.color.white))
            setTextAppearance(R.style.text_style_normal)
        }
        // The underline is shown only under the selected tab.
        findViewById<View>(R.id.line_single_shop).visibility = if (position == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.line_group_shop).visibility = if (position == 1) View.VISIBLE else View.GONE
        orgType = when (position) {
            0 -> UserOrgType.STORE
            1 -> UserOrgType.CORPORATION
            else -> null
        }

        // Both fragments get the same org type, whichever one is visible.
        codeFragment().setUserOrgType(orgType)
        pwdFragment().setOrgType(orgType)
    }

    private fun codeFragment() = codeFragmentLazy.value

    private fun pwdFragment() = pwdFragmentLazy.value

}
