/*
 * Searches customers by text typed in the toolbar or passed in the launch bundle, lists the
 * matches and opens a detail screen on tap. initView wires the toolbar search field, the keyboard
 * search action, item clicks and retry to the private search method, and initData runs a first
 * search if a text was supplied. search records the key, stores a history entry and asks
 * SearchInfoVM for results. initObserver turns that LoadState stream into progress, list content,
 * an empty view or an error toast. The searchKey field is shared by search, retry and the result
 * handler, which copies it onto each returned item.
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
import com.brasaza.gaia.search_info.adapter.SearchPersonListAdapter
import com.brasaza.gaia.search_info.model.SearchInfoHistory
import com.brasaza.gaia.search_info.model.SearchInfoHistoryType
import com.brasaza.gaia.search_info.model.SearchPersonListModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_person.*
import unnamed.AnalyticsTracker
import unnamed.SearchHistoryStore
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.hideKeyboard
import unnamed.getViewModel
import unnamed.EditTextUtils.setKeyboardSearch

class SearchPersonActivity : BaseActivity() {
	companion object {}

	override val layoutId: Int = R.layout.activity_search_person
	/**
	 * Null when the toolbar has no search view, so every use of it is null-safe.
	 */
	private val searchEditText: EditText? by lazy {
		toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)
	}
	private val adapter: SearchPersonListAdapter by lazy { SearchPersonListAdapter() }
	/**
	 * When present, this text both fills the search field and starts a search on launch.
	 */
	private val searchText: String? by lazy { bundle.getString("KEY_OF_SEARCH_TEXT") }
	private var searchKey: String? = null
	private val viewModel: SearchInfoVM by lazy { getViewModel(SearchInfoVM::class, null, null) }

	override fun initView() {
		super.initView()
		toolbarConfig.apply {
			searchEnabled = true
			searchHint = "客户姓名/手机号"
			searchMaxLength = 20
			rightTitle = "取消"
			rightTitleColor = R.color.font_g2
			rightClickAction = {
				onBackPressed()
			}
			refresh()
		}
		disableRefreshLayout()

		searchText?.let {
			searchEditText?.setText(SpannableStringBuilder(it))
		}

		// Blank input only hides the keyboard and starts no request.
		searchEditText?.setKeyboardSearch {
			hideKeyboard()
			searchEditText?.text?.toString()?.let { key ->
				if (key.isNotEmpty()) search(key)
			}
		}
		adapter.setOnItemClickListener { _, _, position ->
			val item = adapter.data[position] as SearchPersonListModel
			// A null id is passed on as an empty string rather than skipping navigation.
			openPersonDetail(item.customerOrgId ?: "")
		}
		// Before any search has run, searchKey is null and retry does nothing.
		adapter.setRetryCallback {
			searchKey?.let { search(it) }
		}
		recycler_view.adapter = adapter
	}

	override fun initData() {
		super.initData()
		searchText?.let {
			search(it)
		}
	}

	override fun initObserver() {
		super.initObserver()
		observe(viewModel.searchPersonList) { state: LoadState? ->
			if (state is LoadState.Loading) {
				showProgress()
			}
			if (state is LoadState.Loaded) {
				dismissProgress()
				state.data<List<SearchPersonListModel>>()?.let {
					// Each item gets the key held when the result arrives, which is the most
					// recently started search.
					it.forEach { it.searchKey = searchKey }
				}
				adapter.setNewData(state.data<List<SearchPersonListModel>>())
				if (state.data<List<SearchPersonListModel>>()?.isEmpty() == true) adapter.showEmpty()
				// With null data the comparison is false, so the header stays visible; only a
				// non-null empty list hides it.
				if (state.data<List<SearchPersonListModel>>()?.isEmpty() == true) title_person.visibility =
					View.GONE else title_person.visibility = View.VISIBLE
				adapter.setEnableLoadMore(true)
				adapter.setNoMoreEnabled(false)
			}
			if (state is LoadState.LoadError) {
				dismissProgress()
				adapter.showError(state.code)
				ToastHelper.show(StringUtils.valueOrFallback(state.exception?.message, "获取列表数据失败"))
			}
		}
	}

	private fun search(text: String) {
		// 统计
		AnalyticsTracker.track("workbench_search", "workbench_search_page", "search_result")

		// Set before the request so that retry and the result handler see this key.
		searchKey = text
		SearchHistoryStore.addHistory(this, SearchInfoHistory(SearchInfoHistoryType.PERSON, text))
		viewModel.searchPersonList(text)

	}

	private fun openPersonDetail(customerOrgId: String) {
		val bundle = Bundle()
		bundle.putString("KEY_OF_PERSON_ID", customerOrgId)
		val intent = Intent(this, SearchPersonDetailActivity::class.java)
		// The id is nested in a bundle under its own extra key, not put directly on the intent.
		intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
		this.startActivity(intent)
	}
}
