/*
 * Shows a search screen over a rescue list. A lazily made list fragment fills the container, and
 * the toolbar search text reaches it in two ways: the keyboard's search key or a pull-to-refresh
 * gesture. Both paths trim the text, pass it to the fragment's setKeyword and hide the keyboard. A
 * loading-status stream drives the same SwipeRefreshLayout's spinner. The isAppoint flag, read
 * once from the bundle, picks the fragment's status filter.
 */
package com.brasaza.gaia.rescue

import android.os.Bundle
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.rescue.fragments.AllRescueListFragment
import unnamed.KeyboardUtils
import unnamed.SearchEventSource
import unnamed.EditTextUtils.setKeyboardSearch

class RescueListSearchActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_rescue_list_search

    private val isAppoint: Boolean by lazy {
        bundle.getBoolean("INTENT_KEY_OF_IS_APPOINT", false)
    }

    private val searchEdit by lazy { toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search) }
    /**
     * A true bundle flag gives status "TO_INVITE", a false one an empty status; isLazy = true is
     * passed either way.
     */
    private val listFragment by lazy { AllRescueListFragment(status = if (isAppoint) "TO_INVITE" else "", isLazy = true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            searchEnabled = true
            searchHint = "请输入车架号/车牌号/联系人姓名/手机号码"
            searchMaxLength = 40
            // Typing alone does nothing, so the keyword changes only on a keyboard search or a
            // refresh gesture.
            searchTextChangedAction = {
            }
            rightClickAction = {
                onBackPressed()
            }
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, listFragment)
                .commit()
        val edit = findViewById<EditText>(R.id.toolbar_edt_search)
        KeyboardUtils.showKeyboard(edit)
        findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout)
                .setOnRefreshListener {
                    // Reads through searchEdit, the field found under toolbarConfig.searchView,
                    // not the local edit looked up from the activity layout.
                    val keyword = searchEdit?.text.toString()
                    listFragment.setKeyword(keyword.trim())
                    KeyboardUtils.hideKeyboard(this)
                }
        // The spinner stays visible until the load status reports 1
        observe(SearchEventSource.loadingStatus()) {
            // A null status counts as not finished, the same as any value other than 1.
            this.findViewById<SwipeRefreshLayout>(R.id.search_refresh_layout)
                .setRefreshing(it == null || it != 1L)
        }
    }

    override fun initView() {
        super.initView()
        // When the toolbar has no search view, searchEdit is null and no keyboard search action is
        // attached.
        searchEdit?.let {
            it.setKeyboardSearch {
                listFragment.setKeyword(it.text.toString().trim())
                KeyboardUtils.hideKeyboard(this)
            }
        }
    }
}
