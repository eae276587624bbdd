/*
 * Shows a searchable list of assignees for a rescue clue and passes the tapped one back to the
 * caller through a callback held in the companion object. start stores the callback and opens the
 * screen. initData asks the view model for the list. The observer then fills the adapter, enables
 * or disables the search box, and keeps the full list in assignees. A keyboard search filters that
 * list by name or phone, and the close icon restores it. Picking a row invokes the callback once,
 * clears it and finishes.
 */
package com.brasaza.gaia.rescue

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.adapter.RescueAssigneeListAdapter
import com.brasaza.gaia.rescue.model.RescueAssignee
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import kotlinx.android.synthetic.main.activity_rescue_assign_select.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.ToastHelper
import unnamed.ViewUtils

/**
 * 线索指定接收人列表
 */
class RescueAssignSelectActivity : BaseActivity() {

    companion object {

        /**
         * Shared static slot that each start call overwrites; only finishWithSelection clears it,
         * so leaving without a pick keeps it set.
         */
        private var selectCallback: ((RescueAssignee) -> Unit)? = null

        fun start(activity: BaseActivity, onSelected: (RescueAssignee) -> Unit) {
            selectCallback = onSelected
            activity.startActivity(
                Intent(
                    activity,
                    RescueAssignSelectActivity::class.java
                )
            )
        }
    }

    private val viewModel by viewModel<RescueClueDetailVM>()

    private val adapter: RescueAssigneeListAdapter by lazy { RescueAssigneeListAdapter() }

    /**
     * Unfiltered list from the last Loaded state, which search and clear both draw from.
     */
    private var assignees: List<RescueAssignee>? = null


    override val layoutId: Int get() = R.layout.activity_rescue_assign_select

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "请选择线索责任人"
            refresh()
        }

        disableRefreshLayout()

        recycler_content.adapter = adapter
        // position indexes adapter.data, which holds the filtered list while a search is active,
        // so the tapped row maps to the shown assignee.
        adapter.setOnItemClickListener { _, _, position ->
            finishWithSelection(adapter.data[position])
        }

        bindSearchView()
    }

    override fun initData() {
        super.initData()
        viewModel.getRescueAssigneeList()
    }

    override fun initObserver() {
        super.initObserver()

        // Loading shows progress, and both Loaded and LoadError dismiss it.
        observe(viewModel.assigneeListState) {
            if (it is LoadState.Loading) showProgress()

            if (it is LoadState.Loaded) {
                // A payload that is not a list casts to null and is handled as empty.
                assignees = it.data() as? List<RescueAssignee>

                if (assignees.isNullOrEmpty()) {
                    adapter.showEmpty()
                    view_search.findViewById<EditText>(R.id.edit_search)
                        ?.isEnabled = false
                } else {
                    adapter.setNewData(assignees)
                    view_search.findViewById<EditText>(R.id.edit_search)
                        ?.isEnabled = true
                }

                dismissProgress()
            }

            if (it is LoadState.LoadError) {
                adapter.showError(it.code)
                ToastHelper.show(it.exception?.message)
                dismissProgress()
            }
        }
    }

    private fun bindSearchView() {
        view_search.apply {
            isFocusable = false
            findViewById<EditText>(R.id.edit_search)?.let { editText ->
                EditTextUtils.addTextChangedListener(editText) {
                    // The close icon is visible only while the text has non-whitespace content.
                    findViewById<ImageView>(R.id.img_search_close)?.let { closeView ->
                        ViewUtils.setVisible(
                            closeView,
                            findViewById<EditText>(R.id.edit_search).text.isNotBlank()
                        )
                    }
                }
            }

            findViewById<ImageView>(R.id.img_search_close)?.setOnClickListener {
                findViewById<EditText>(R.id.edit_search).setText(null)
                // Setting the text to null does not refilter, so the full list is restored here.
                adapter.setNewData(assignees)
            }

            findViewById<EditText>(R.id.edit_search)?.apply {
                hint = "请输入员工姓名/手机号码"
                setText(null)
                // Filtering runs only on the keyboard search action, not on every keystroke.
                EditTextUtils.setKeyboardNullSearch(this) {
                    filterAssignees(findViewById<EditText>(R.id.edit_search).text.toString())
                    KeyboardUtils.hideKeyboardWithDelay(this, 1L)
                }
            }
        }
    }

    private fun filterAssignees(constraint: String?) {
        if (constraint.isNullOrEmpty()) {
            adapter.setNewData(assignees)
            return
        }
        // For example, " 138 " becomes "138" and matches phone "13800001111". A whitespace-only
        // query trims to "", which matches every entry with a non-null name or phone. Matching is
        // case-sensitive.
        val tmpCs = constraint.trim()
        val tmp = assignees?.filter {
            (it.name?.contains(tmpCs) ?: false || it.phone?.contains(tmpCs) ?: false)
        }
        adapter.setNewData(tmp)
    }

    private fun finishWithSelection(assignee: RescueAssignee) {
        selectCallback?.invoke(assignee)
        // Clearing the callback keeps the static slot from holding or reinvoking the caller's
        // lambda.
        selectCallback = null
        finish()
    }
}
