/*
 * Hosts one FixSubsidyListFragment in search mode, with no status and the flag set to true. It
 * passes the fragment the trimmed text from the toolbar search box. This happens on the keyboard's
 * search action or on a swipe refresh, and both paths also hide the keyboard. The refresh spinner
 * follows SearchEventSource.loadingStatus.
 */
package com.brasaza.gaia.fix_subsidy.activity

import android.os.Bundle
import android.widget.EditText

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.fix_subsidy.fragment.FixSubsidyListFragment

import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchEventSource

/**
 * des: 搜索界面
 */
class FixSubsidySearchListActivity : BaseActivity() {
    override val layoutId = R.layout.activity_fix_search_list
    private val listFragment by lazy { FixSubsidyListFragment(null, true) }
    private val searchEdit by lazy {
        this.toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the settings are in place when the base class's onCreate
        // runs.
        this.toolbarConfig.run {
            this.searchEnabled = true
            this.searchHint = "请输入车架号/车牌号码/所有人"
            this.searchMaxLength = 40
            this.rightClickAction = {
                onBackPressed()
            }
        }
        super.onCreate(savedInstanceState)
        // The base refresh layout is turned off because this screen uses its own
        // search_refresh_layout.
        disableRefreshLayout()
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, listFragment)
            .commit()
        findViewById<EditText>(R.id.toolbar_edt_search).run {
            KeyboardUtils.showKeyboard(this)
        }
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener {
            listFragment.setKeyword(searchEdit?.text.toString().trim())
            KeyboardUtils.hideKeyboard(this)
        }
        observe(SearchEventSource.loadingStatus()) {
            // The spinner stays on unless the status is exactly 1L. For example, 1L turns it off,
            // while null or 0L keeps it on.
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).isRefreshing = !(it != null && it == 1L)
        }
    }

    override fun initView() {
        super.initView()
        searchEdit?.run {
            EditTextUtils.setKeyboardSearch(this) {
                listFragment.setKeyword(text.toString().trim())
                KeyboardUtils.hideKeyboard(this@FixSubsidySearchListActivity)
            }
        }
    }
}
