/*
 * Provides a search screen that hosts one MaintainListFragment in R.id.container. The toolbar is
 * configured before super.onCreate runs. After that, the refresh layout is disabled, the fragment
 * is committed and the keyboard is shown. When the keyboard's search action fires, the trimmed
 * query goes to the fragment's search, and the keyboard is then hidden.
 */
package com.brasaza.gaia.maintain

import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.maintain.fragments.MaintainListFragment
import unnamed.EditTextUtils
import unnamed.hideKeyboard
import unnamed.showKeyboard

class MaintainSearchActivity : BaseActivity() {

    /**
     * Read once from bundle on first use; false when the key is absent.
     */
    private val isAppointLazy  by lazy {
        bundle.getBoolean("INTENT_KEY_OF_IS_APPOINT", false)
    }
    private val isAppoint : Boolean get() = isAppointLazy

    /**
     * Unlike the tab factories, this passes no list type string.
     */
    private val resultFragment by lazy {
        MaintainListFragment(isLazy = true, isAppoint = isAppoint, showLabel = false, isShowCount = true)
    }

    override val layoutId = R.layout.activity_maintain_search

    override fun onCreate(savedInstanceState: Bundle?) {

        //配置搜索
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "搜索车主姓名/手机号码"
            // Typing does nothing; a search runs only on the keyboard's search action.
            searchTextChangedAction = {
            }
            rightClickAction = {
                onBackPressed()
            }
        }

        super.onCreate(savedInstanceState)

        disableRefreshLayout()

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, resultFragment)
            .commit()

        findViewById<EditText>(R.id.toolbar_edt_search).showKeyboard()

    }

    override fun initView() {
        super.initView()
        val searchView = toolbarConfig.searchView
        // If either view is missing, no search action is wired and queries cannot be submitted.
        if (searchView != null) {
            val editSearch = searchView.findViewById<EditText>(R.id.toolbar_edt_search)
            if (editSearch != null) {
                EditTextUtils.setKeyboardSearch(
                    editSearch
                ) {
                    resultFragment.search(editSearch.text.toString().trim())
                    this@MaintainSearchActivity.hideKeyboard()
                }
            }
        }
    }
}
