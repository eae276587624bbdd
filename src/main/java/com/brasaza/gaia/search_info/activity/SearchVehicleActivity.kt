/*
 * Searches vehicles by a keyword from the toolbar search field or from the launch bundle, lists
 * the results and opens a detail screen for a tapped row. Every search goes through performSearch,
 * which records the keyword, saves it to search history and asks SearchInfoVM to load. The
 * observer set up in initObserver turns each load state into a progress, list, empty or error
 * view. searchKey is shared: it is set before each request, written onto every loaded row, and
 * reused by retry.
 */
package com.brasaza.gaia.search_info.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchVehicleListAdapter
import com.brasaza.gaia.search_info.model.SearchInfoHistory
import com.brasaza.gaia.search_info.model.SearchInfoHistoryType
import com.brasaza.gaia.search_info.model.SearchVehicleListModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_vehicle.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.KeyboardUtils
import unnamed.SearchHistoryStore
import unnamed.ToastHelper
import unnamed.EditTextUtils.setKeyboardSearch
import unnamed.StringUtils.valueOrFallback

class SearchVehicleActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_search_vehicle

    /**
     * Resolved once, on first use after refresh() below. A null result stays cached, so every use
     * goes through safe calls.
     */
    private val searchEditText: EditText? by lazy { toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search) }
    private val adapter by lazy { SearchVehicleListAdapter() }
    private val initialSearchText by lazy { bundle.getString("KEY_OF_SEARCH_TEXT") }
    private val searchInfoVM by viewModel<SearchInfoVM>()
    /**
     * Last keyword passed to performSearch; null until the first search.
     */
    private var searchKey: String? = null

    companion object {

    }

    override fun initView() {
        super.initView()

        with(toolbarConfig) {
            searchEnabled = true
            searchHint = "车架号/车牌号"
            searchMaxLength = 20

            rightTitle = "取消"
            rightTitleColor = R.color.font_g2
            rightClickAction = { onBackPressed() }
            refresh()
        }

        disableRefreshLayout()

        // Only prefills the field; the search for this text starts in initData.
        initialSearchText?.run {
            searchEditText?.text = SpannableStringBuilder(this)
        }

        searchEditText?.run {
            setKeyboardSearch {
                KeyboardUtils.hideKeyboard(this@SearchVehicleActivity)
                // Blank text is ignored, so pressing search on an empty field only hides the
                // keyboard.
                searchEditText?.text?.toString()?.run {
                    if (isNotEmpty()) {
                        performSearch(this)
                    }
                }
            }
        }

        with(adapter) {
            setOnItemClickListener { _, _, position ->
                (data[position] as SearchVehicleListModel).run {
                    startVehicleDetail(this)
                }
            }

            // Retry repeats the latest search, including a keyword typed later.
            setRetryCallback { searchKey?.let { performSearch(it) } }
        }

        recycler_view.adapter = adapter
    }

    override fun initData() {
        super.initData()

        initialSearchText?.run {
            performSearch(this)
        }
    }

    override fun initObserver() {
        super.initObserver()
        searchInfoVM.run {
            observe(searchVehicleList) { result: LoadState? ->
                if (result is LoadState.Loading) {
                    showProgress()
                }

                if (result is LoadState.Loaded) {
                    dismissProgress()
                    // Null data skips the loop, reaches setNewData as null and takes the else
                    // branch, so the title stays visible. Only a non-null empty list shows the
                    // empty view and hides the title. Rows are stamped with the keyword current
                    // when the result arrives.
                    val list = result.data() as List<SearchVehicleListModel>?
                    list?.apply {
                        for (x in this) {
                            x.searchKey = searchKey
                        }
                    }
                    adapter.setNewData(list)
                    if (list != null && list.isEmpty()) {
                        adapter.showEmpty()
                        title_vehicle.visibility = View.GONE
                    } else {
                        title_vehicle.visibility = View.VISIBLE
                    }

                    adapter.setEnableLoadMore(true)
                    adapter.setNoMoreEnabled(false)
                }

                if (result is LoadState.LoadError) {
                    dismissProgress()
                    // The error view's retry reruns searchKey. The toast falls back to the fixed
                    // text when the exception or its message is null.
                    adapter.showError(result.code)
                    ToastHelper.show(result.exception?.message.valueOrFallback("获取列表数据失败"))
                }
            }
        }
    }

    private fun performSearch(keyword: String) {
        AnalyticsTracker.track("workbench_search", "workbench_search_page", "search_result")
        // Set before the request so the observer stamps rows with this keyword. History is saved
        // on every call, including repeats and retries.
        searchKey = keyword
        searchInfoVM.run {
            SearchHistoryStore.addHistory(this@SearchVehicleActivity, SearchInfoHistory(SearchInfoHistoryType.VEHICLE, keyword))
            searchVehicleList(keyword)
        }
    }

    private fun startVehicleDetail(searchVehicleModel: SearchVehicleListModel?) {
        val bundle = Bundle()
        // A null model puts null for both ids.
        bundle.putString("KEY_OF_VEHICLE_ID", searchVehicleModel?.vehicleId)
        bundle.putString("KEY_OF_VEHICLE_ORG_ID", searchVehicleModel?.cusVclOrgId)
        val intent = Intent(this, SearchVehicleDetailActivity::class.java)
        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
        startActivity(intent)
    }
}
