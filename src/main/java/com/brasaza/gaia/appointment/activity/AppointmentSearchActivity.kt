/*
 * Hosts one AppointmentListFragment in search mode and feeds it the text typed into the toolbar
 * search field. onCreate places the fragment and raises the keyboard. initView hooks the
 * keyboard's search action, which trims the text, passes it to applySearchKey and hides the
 * keyboard.
 */
package com.brasaza.gaia.appointment.activity

import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.fragment.AppointmentListFragment
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.KeyboardUtils
import unnamed.EditTextUtils.setKeyboardSearch

/**
 * Appointment search activity
 *
 * @constructor Create empty Appointment search activity
 */
class AppointmentSearchActivity : BaseActivity() {

    private val searchFragment : AppointmentListFragment by lazy {
        AppointmentListFragment.newInstance(searchFlag = true)
    }

    override val layoutId: Int = R.layout.activity_appointment_search

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "输入联系人姓名或手机号"
            searchTextChangedAction = {
            }
            rightClickAction = {
                onBackPressed()
            }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.beginTransaction().replace(R.id.container,searchFragment).commit()
        KeyboardUtils.showKeyboard(findViewById<EditText>(R.id.toolbar_edt_search))
    }
    override fun initView() {
        super.initView()

        // If the toolbar has no search view, the safe-call chain yields null and no search action
        // is attached.
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.apply {
            setKeyboardSearch {
                // Surrounding spaces are dropped, so "  138 " is searched as "138".
                searchFragment.applySearchKey(this.text.toString().trim())
                KeyboardUtils.hideKeyboard(this@AppointmentSearchActivity)
            }
        }
    }
}
