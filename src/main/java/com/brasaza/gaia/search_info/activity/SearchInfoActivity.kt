/*
 * Runs a search entry screen whose toolbar is set up as a search box. Each text change either
 * shows the saved search history, when the trimmed text is empty, or shows two hint rows for
 * vehicle and customer search with the typed text highlighted. Tapping a hint row or a history
 * item starts SearchVehicleActivity or SearchPersonActivity and passes the text in a nested
 * Bundle. History comes from SearchHistoryStore in initView, onResume and whenever the text
 * becomes empty. Two lazy fields cache the search EditText and the history adapter. The EditText
 * is first read after toolbarConfig.refresh(), and whatever that lookup returns, null included, is
 * kept.
 */
package com.brasaza.gaia.search_info.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.JustifyContent

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.search_info.adapter.SearchHistoryAdapter
import com.brasaza.gaia.search_info.manager.SearchHistoryFlexLayoutManager
import com.brasaza.gaia.search_info.model.SearchInfoHistory
import com.brasaza.gaia.search_info.model.SearchInfoHistoryType

import unnamed.AnalyticsTracker
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.SearchHistoryStore
import unnamed.SpanUtils

class SearchInfoActivity : BaseActivity() {

    override val layoutId: Int get() {
        return R.layout.activity_search_info
    }

    override fun initView() {
        super.initView()
        toolbarConfig.reset()
        toolbarConfig.backVisible = false
        toolbarConfig.toolbarVisible = true
        toolbarConfig.searchEnabled = true
        toolbarConfig.searchHint = "车架号/车牌号/客户姓名/手机号"
        toolbarConfig.searchMaxLength = 20
        toolbarConfig.rightTitle = "取消"
        toolbarConfig.rightTitleColor = R.color.font_g2
        toolbarConfig.rightClickAction = {
            onBackPressed()
        }
        // The text is trimmed first, so input made only of spaces counts as empty and brings back
        // the history panel.
        toolbarConfig.searchTextChangedAction = {
            updateSearchResult(it.trim())
        }
        toolbarConfig.refresh()
        disableRefreshLayout()
        // 1秒内的重复点击忽略
        var vehicleClickTime = 0L
        // Each row keeps its own timestamp in the closure. Because the timestamp starts at 0, the
        // first tap always passes. For a tap at t, a second tap at t+800 ms is dropped because 800
        // is not greater than 1000, while one at t+1001 ms goes through.
        findViewById<LinearLayout>(R.id.view_search_vehicle)?.setOnClickListener {
            if (System.currentTimeMillis() - vehicleClickTime > 1000L) {
                vehicleClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("workbench_search", "workbench_search_page", "search_types")
                // Sends the live trimmed text from the box; this is null if the EditText lookup
                // found nothing.
                openVehicleSearch(getSearchEditText()?.text?.toString()?.trim())
            }
        }
        var personClickTime = 0L
        findViewById<LinearLayout>(R.id.view_search_person)?.setOnClickListener {
            if (System.currentTimeMillis() - personClickTime > 1000L) {
                personClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("workbench_search", "workbench_search_page", "search_types")
                openPersonSearch(getSearchEditText()?.text?.toString()?.trim())
            }
        }
        // 设置键盘搜索按钮事件
        getSearchEditText()?.also {
            // The keyboard's search key only hides the keyboard; it does not start either search.
            EditTextUtils.setKeyboardSearch(it) {
                KeyboardUtils.hideKeyboard(this)
            }
            KeyboardUtils.showKeyboardWithDelay(it, 500L)
        }
        // 设置FlexboxLayoutManager
        SearchHistoryFlexLayoutManager(this).apply {
            justifyContent = JustifyContent.FLEX_START
            alignItems = AlignItems.CENTER
            flexDirection
        }.also {
            findViewById<RecyclerView>(R.id.recycler_view_history).layoutManager = it
        }
        // The item is cast to SearchInfoHistory. A type that is neither VEHICLE nor PERSON opens
        // nothing, but the panel is still hidden below.
        getHistoryAdapter().setOnItemClickListener { _, _, position ->
            val searchInfoHistory: SearchInfoHistory =
                getHistoryAdapter().data[position] as SearchInfoHistory
            if (searchInfoHistory.type == SearchInfoHistoryType.VEHICLE) {
                openVehicleSearch(searchInfoHistory.searchKey)
            } else if (searchInfoHistory.type == SearchInfoHistoryType.PERSON) {
                openPersonSearch(searchInfoHistory.searchKey)
            }
            // Hides the history panel 500 ms after the next activity is started.
            getSearchEditText()?.postDelayed({
                hideHistoryView()
            }, 500)
        }
        findViewById<RecyclerView>(R.id.recycler_view_history).adapter = getHistoryAdapter()
        refreshHistory()
    }

    // 搜索框
    private val searchEditTextLazy by lazy {
        // The lookup runs only once, so a null result here stays null for the life of the
        // activity.
        toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
    }
    private val historyAdapterLazy by lazy {
        SearchHistoryAdapter()
    }

    override fun onResume() {
        super.onResume()
        val list = SearchHistoryStore.getHistory(this)
        // The history is reloaded only while the result panel is GONE, which is the empty-text
        // state. If the store is now empty, nothing happens here, so a panel that is already
        // showing stays visible.
        if (findViewById<LinearLayout>(R.id.view_search_result)?.visibility == View.GONE) {
            if ((list?.list?.size ?: 0) > 0) {
                refreshHistory()
            }
        }
    }

    private fun updateSearchResult(text: String) {
        if (text.isEmpty()) {
            refreshHistory()
            findViewById<LinearLayout>(R.id.view_search_result)?.visibility = View.GONE
        } else {
            // The history panel is hidden first, so only the result rows remain on screen.
            hideHistoryView()
            findViewById<LinearLayout>(R.id.view_search_result)?.visibility = View.VISIBLE
            showSearchHints(text)
        }
    }

    /**
     * For the input "A1" the rows read 搜索车辆“A1” and 搜索客户“A1”, with the typed part in primary_c1
     * and the rest in font_g2.
     */
    private fun showSearchHints(text: String) {
        val vehicleText: SpannableStringBuilder = buildHighlightText("搜索车辆", text)
        findViewById<TextView>(R.id.tv_search_vehicle)?.text = vehicleText
        val personText: SpannableStringBuilder = buildHighlightText("搜索客户", text)
        findViewById<TextView>(R.id.tv_search_person)?.text = personText
    }

    private fun openPersonSearch(text: String?) {
        val bundle = Bundle()
        // Both launchers use the same keys, so each target must read KEY_OF_SEARCH_TEXT from
        // inside the KEY_OF_PARA_BUNDLE bundle. A null text is stored as null.
        bundle.putString("KEY_OF_SEARCH_TEXT", text)
        val intent = Intent(this, SearchPersonActivity::class.java)
        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
        startActivity(intent)
    }

    private fun openVehicleSearch(text: String?) {
        val bundle = Bundle()
        bundle.putString("KEY_OF_SEARCH_TEXT", text)
        val intent = Intent(this, SearchVehicleActivity::class.java)
        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
        startActivity(intent)
    }

    private fun refreshHistory() {
        val list = SearchHistoryStore.getHistory(this)
        // A null store result or a null inner list counts as size 0, and the panel is hidden.
        if ((list?.list?.size ?: 0) > 0) {
            findViewById<LinearLayout>(R.id.view_search_history)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view_history)?.visibility = View.VISIBLE
            getHistoryAdapter().setNewData(list?.list)
        } else {
            hideHistoryView()
        }
    }

    private fun hideHistoryView() {
        // Only view_search_history is set to GONE. refreshHistory sets both it and the recycler
        // back to VISIBLE.
        findViewById<LinearLayout>(R.id.view_search_history).visibility = View.GONE
    }

    private fun buildHighlightText(prefix: String, suffix: String): SpannableStringBuilder {
        // Every append is followed by a color call. This pairs the typed text with primary_c1 and
        // the prefix and closing quote with font_g2.
        return SpanUtils.buildSpannable(this) {
            append(prefix + "“")
            setForegroundColor(ContextCompat.getColor(this@SearchInfoActivity, R.color.font_g2))
            append(suffix)
            setForegroundColor(ContextCompat.getColor(this@SearchInfoActivity, R.color.primary_c1))
            append("”")
            setForegroundColor(ContextCompat.getColor(this@SearchInfoActivity, R.color.font_g2))
        }
    }

    private fun getSearchEditText(): EditText? {
        return searchEditTextLazy
    }

    private fun getHistoryAdapter() = historyAdapterLazy

}
