/*
 * Hosts one keyword-driven StepSubsidyListFragment under a toolbar search box. The keyboard search
 * action and a pull-to-refresh both pass the trimmed box text to that fragment through setKeyword,
 * then hide the keyboard. SearchEventSource.loadingStatus drives the refresh spinner.
 */
package com.brasaza.gaia.step_subsidy.activity

import android.os.Bundle
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.step_subsidy.fragment.StepSubsidyListFragment
import unnamed.SearchEventSource
import unnamed.hideKeyboard
import unnamed.EditTextUtils.setKeyboardSearch
import unnamed.showKeyboard
import unnamed.KeyboardUtils.hideKeyboard

class StepSubsidySearchActivity : BaseActivity() {

    override val layoutId = R.layout.activity_step_subsidy_search
    /**
     * Built with no state code, so the page is driven by the keyword only.
     */
    private val resultFragment by lazy { StepSubsidyListFragment(null, true) }
    private val searchEdit: EditText? by lazy { // 搜索输入框被放置在了 Toolbar 中，这里需要获取并添加监听器
        toolbarConfig.searchView?.findViewById(R.id.toolbar_edt_search)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These settings are assigned before super.onCreate, so they are already in place when the
        // base onCreate runs.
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
        editSearch.showKeyboard()

        // 下拉刷新控件监听
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).setOnRefreshListener {
            // Leading and trailing spaces are trimmed, so "  abc " is searched as "abc".
            resultFragment.setKeyword(searchEdit?.text.toString().trim())
            hideKeyboard(this)
        }
        // 观察下拉刷新控件刷新状态
        observe(SearchEventSource.loadingStatus()) {
            // The spinner stops only when the status is exactly 1L. A null or any other value,
            // such as 0L, keeps it spinning.
            findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout).isRefreshing =
                (it == null || it != 1L)
        }
    }


    override fun initView() {
        super.initView()
        // 增加搜索监听
        searchEdit?.setKeyboardSearch {
            resultFragment.setKeyword(searchEdit?.text.toString().trim())
            hideKeyboard(this)
        }
    }
}
