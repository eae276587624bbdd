/*
 * Search screen that hosts one ScratchSubsidyListFragment in search mode, built with no status and
 * a true flag. It sends the trimmed search text to that fragment through setKeyword, either from
 * the keyboard search action or from pull-to-refresh. The refresh spinner follows
 * SearchEventSource.loadingStatus.
 */
package com.brasaza.gaia.scratch_subsidy.activity

import android.os.Bundle
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.scratch_subsidy.fragment.ScratchSubsidyListFragment
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchEventSource

class ScratchSubsidySearchListActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_scratch_search_list

    /**
     * One instance is used both for the fragment transaction and for every later keyword update.
     */
    private val resultFragment by lazy {
        ScratchSubsidyListFragment(null, true)
    }

    private val searchEditText by lazy {
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These settings are made before super.onCreate, so they are already in place for anything
        // the base class reads during creation.
        toolbarConfig.let {
            it.searchEnabled = true
            it.searchHint = "请输入车架号/车牌号码/所有人"
            it.searchMaxLength = 40
            // The right toolbar action closes the screen the same way as the back button.
            it.rightClickAction = {
                onBackPressed()
            }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, resultFragment)
                .commit()
        findViewById<EditText>(R.id.toolbar_edt_search).let {
            KeyboardUtils.showKeyboard(it)
        }

        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).let {
            it.setOnRefreshListener {
                // Pulling to refresh runs the search again with the current text, trimmed of
                // surrounding spaces.
                resultFragment.setKeyword(searchEditText?.text.toString().trim())
                KeyboardUtils.hideKeyboard(this)
            }
        }

        observe(SearchEventSource.loadingStatus()) {
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).let { layout ->
                layout.isRefreshing = it == null || it != 1L
            }
        }
    }

    override fun initView() {
        super.initView()
        // The keyboard search action follows the same path as pull-to-refresh.
        searchEditText?.let { editText ->
            EditTextUtils.setKeyboardSearch(editText) {
                resultFragment.setKeyword(editText.text.toString().trim())
                KeyboardUtils.hideKeyboard(this)
            }
        }
    }
}
