/*
 * Search screen for omitted reports. An untyped RescueOmitFragment (empty type, isLazy = true)
 * fills the container. Pressing the keyboard search key in the toolbar field passes the trimmed
 * text to the fragment's setKeyword and hides the keyboard. The toolbar is set up before
 * super.onCreate, the keyboard opens at once, and the right action leaves through onBackPressed.
 */
package com.brasaza.gaia.rescue

import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.rescue.fragments.RescueOmitFragment
import unnamed.KeyboardUtils
import unnamed.EditTextUtils.setKeyboardSearch

class RescueOmitSearchActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_rescue_omit_search

    private val fragment: RescueOmitFragment by lazy {
        RescueOmitFragment(type = "", isLazy = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "搜索车主姓名/手机号码/车架号"
            // Typing does nothing; the keyword reaches the fragment only from the keyboard search
            // action.
            searchTextChangedAction = {

            }
            rightClickAction = {
                onBackPressed()
            }
        }

        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()

        val edit = findViewById<EditText>(R.id.toolbar_edt_search)
        KeyboardUtils.showKeyboard(edit)
    }

    override fun initView() {
        super.initView()

        // If the toolbar has no search view, the chain yields null and no search action is
        // attached.
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.let {
            it.setKeyboardSearch {
                fragment.setKeyword(it.text.toString().trim())
                KeyboardUtils.hideKeyboard(this)
            }
        }

    }

}
