/*
 * A search screen that hosts a single list fragment and passes it the trimmed keyword, from either
 * the keyboard search action or pull-to-refresh, then hides the keyboard. The refresh spinner
 * follows the shared loading status rather than the refresh gesture.
 */
package com.brasaza.gaia.window_subsidy.activity

import android.os.Bundle
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.window_subsidy.fragment.WindowSubsidyListFragment
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchEventSource

class WindowSubsidySearchActivity : BaseActivity() {

    override val layoutId = R.layout.activity_window_subsidy_search

    override fun onCreate(savedInstanceState: Bundle?) {
        // These toolbar settings are assigned before super.onCreate, and unlike the list screen no
        // refresh() call follows them.
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            rightClickAction = {
                onBackPressed()
            }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()

        supportFragmentManager.beginTransaction().replace(R.id.container, resultFragment).commit()

        val editSearch = findViewById<EditText>(R.id.toolbar_edt_search)
        KeyboardUtils.showKeyboard(editSearch)

        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener {
            val keyword = searchEditText?.text.toString().trim()
            resultFragment.setKeyword(keyword)
            KeyboardUtils.hideKeyboard(this@WindowSubsidySearchActivity)
        }

        observe(SearchEventSource.loadingStatus()) {
            // Any value other than 1L, including null, shows the spinner, and only 1L hides it.
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).isRefreshing = it!=1L
        }

    }

    private val searchEditText by lazy {
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    override fun initView() {
        super.initView()
        searchEditText?.let {
            EditTextUtils.setKeyboardSearch(it) {
                val keyword = it.text.toString().trim()
                resultFragment.setKeyword(keyword)
                KeyboardUtils.hideKeyboard(this)
            }
        }
    }

    /**
     * Created when onCreate first commits it, after which both search paths reuse this one
     * instance.
     */
    private val resultFragment by lazy {
        WindowSubsidyListFragment(null, true)
    }

}
