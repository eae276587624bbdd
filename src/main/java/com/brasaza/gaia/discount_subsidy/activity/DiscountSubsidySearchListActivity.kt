/*
 * Hosts a search screen that places a list fragment in the container and filters it from the
 * toolbar's search field. Both the keyboard's search action and a pull on the refresh layout pass
 * the trimmed field text to the fragment's setFilterKey and hide the keyboard. The refresh spinner
 * follows SearchEventSource loading status. Toolbar options are assigned before super.onCreate is
 * called.
 */
package com.brasaza.gaia.discount_subsidy.activity

import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.discount_subsidy.fragment.DiscountSubsidyListFragment
import kotlinx.android.synthetic.main.activity_discount_search_list.*
import unnamed.SearchEventSource
import unnamed.hideKeyboard
import unnamed.EditTextUtils.setKeyboardSearch
import unnamed.showKeyboard

class DiscountSubsidySearchListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_discount_search_list

    /**
     * Lazy so the fragment put into the container is the same instance both search callbacks later
     * filter.
     */
    private val listFragmentLazy by lazy {
        DiscountSubsidyListFragment(null, true)
    }
    /**
     * Nullable because the toolbar may have no search view; then no keyboard is shown and the
     * search action is never wired.
     */
    private val searchEditLazy by lazy {
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }

    private val listFragment: DiscountSubsidyListFragment
        get() = listFragmentLazy
    private val searchEdit: EditText?
        get() = searchEditLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        //配置顶部
        toolbarConfig.searchEnabled = true
        toolbarConfig.searchHint = "请输入车架号/车牌号码/所有人"
        toolbarConfig.searchMaxLength = 40
        toolbarConfig.rightClickAction = { onBackPressed() }

        super.onCreate(savedInstanceState)

        // 禁用下拉
        disableRefreshLayout()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, listFragment)
            .commit()

        // Keyboard opens at once so the user can type without tapping the field first.
        searchEdit?.showKeyboard()
        search_refresh_layout.setOnRefreshListener {
            val key = searchEdit?.text.toString()
            listFragment.setFilterKey(key.trim())
            hideKeyboard()
        }

        // A missing state counts as still refreshing
        observe(SearchEventSource.loadingStatus()) {
            // Only the value 1 stops the spinner; any other value, such as 0 or 2, keeps it
            // spinning.
            search_refresh_layout.isRefreshing = (it != 1L)
        }
    }

    override fun initView() {
        super.initView()
        // Keyboard search does the same filtering as the pull-to-refresh listener.
        searchEdit?.setKeyboardSearch {
            listFragment.setFilterKey(searchEdit?.text.toString().trim())
            hideKeyboard()
        }
    }
}
