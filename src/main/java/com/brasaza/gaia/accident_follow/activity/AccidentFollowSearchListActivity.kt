/*
 * Search screen for accident follow-up. It hosts an AccidentFollowListFragment built with true and
 * passes it the keyword from the toolbar search box. The keyword arrives either from the keyboard
 * search action or from pull-to-refresh. A shared loading status stream controls the refresh
 * spinner.
 */
package com.brasaza.gaia.accident_follow.activity

import android.os.Bundle
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.fragment.AccidentFollowListFragment
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchEventSource

/**
 * 事故跟进 搜索事故列表
 */
class AccidentFollowSearchListActivity : BaseActivity() {


    override val layoutId: Int = R.layout.activity_accident_follow_search_list

    private val searchEditText by lazy {
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    private val fragment: AccidentFollowListFragment by lazy {
        AccidentFollowListFragment(true)
    }

    /**
     * Toolbar search settings are assigned before super.onCreate, so they already hold when the
     * base onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号/联系人姓名/手机号码"
            searchMaxLength = 40
            rightClickAction = { onBackPressed() }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        findViewById<EditText>(R.id.toolbar_edt_search).let {
            KeyboardUtils.showKeyboard(it)
        }
        // Pull-to-refresh rereads the box without trimming. The keyboard search path in initView
        // trims its input.
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener {
            val keyword = searchEditText?.text.toString()
            fragment.setKeyword(keyword)
            KeyboardUtils.hideKeyboard(this)
        }
    }

    override fun initView() {
        super.initView()
        searchEditText?.let { edit ->
            EditTextUtils.setKeyboardSearch(edit) {
                val input = edit.text.toString().trim()
                fragment.setKeyword(input)
                KeyboardUtils.hideKeyboard(this)
            }
        }
        observe(SearchEventSource.loadingStatus()) {
            val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout)
            // The spinner stops only when the status equals 1L. A null status or any other value
            // keeps it spinning.
            swipeRefreshLayout.isRefreshing = it == null || it != 1L
        }
    }
}
