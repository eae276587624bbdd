/*
 * Hosts a search screen for the repair subsidy list: it sets up the toolbar search box, puts one
 * list fragment in the container and forwards trimmed keywords to it. Keywords arrive two ways,
 * from pull-to-refresh or from the keyboard's search action set up in initView, and both then hide
 * the keyboard. The refresh spinner follows the loading status from SearchEventSource, not the
 * gesture itself.
 */
package com.brasaza.gaia.repair_subsidy.activity

import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.commit
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.repair_subsidy.fragment.RepairSubsidyListFragment
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchEventSource

class RepairSubsidySearchListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_repair_search_list

    /**
     * Created on first use and then reused, so the fragment placed in the container is the same
     * one that later receives keywords.
     */
    private val listFragmentLazy = lazy { RepairSubsidyListFragment(null, true) }

    /**
     * Resolves to null when the toolbar has no search view, and lazy caches that null too, so the
     * lookup is not retried.
     */
    private val searchEditTextLazy = lazy {
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.run {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号码/所有人"
            searchMaxLength = 40
            rightClickAction = { onBackPressed() }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.commit {
            replace(R.id.container, obtainListFragment())
        }
        KeyboardUtils.showKeyboard(findViewById(R.id.toolbar_edt_search))
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener {
            val keyword = "${obtainSearchEditText()?.text}"
            obtainListFragment().setKeyword(keyword.trim())
            KeyboardUtils.hideKeyboard(this@RepairSubsidySearchListActivity)
        }
        // A null status also keeps the spinner on, so it stops only once the source reports
        // exactly 1.
        observe(SearchEventSource.loadingStatus()) {
            // The refresh indicator stays on until the state reports 1
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).isRefreshing =
                it == null || it != 1L
        }
    }

    override fun initView() {
        super.initView()
        obtainSearchEditText()?.let { editText ->
            EditTextUtils.setKeyboardSearch(editText) {
                obtainListFragment().setKeyword(editText.text.toString().trim())
                KeyboardUtils.hideKeyboard(this)
            }
        }
    }

    private fun obtainListFragment() = listFragmentLazy.value
    private fun obtainSearchEditText() = searchEditTextLazy.value
}
