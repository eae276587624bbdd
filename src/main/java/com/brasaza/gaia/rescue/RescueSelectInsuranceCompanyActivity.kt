/*
 * Shows a searchable list of insurance companies and returns the tapped company's full name to the
 * caller. initData asks the view model to load the list. initObserver reacts to each load state by
 * toggling the spinner, pre-checking the passed-in company, caching the list and filling the
 * adapter. initView wires search, retry, pull-to-refresh and item clicks against that cached list.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.util.TypedValue
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.adapter.RescueSelectInsuranceCompanyAdapter
import com.brasaza.gaia.rescue.model.InsuranceCompany
import com.brasaza.gaia.rescue.viewmodel.RescueInsurancePushVM
import kotlinx.android.synthetic.main.activity_rescue_select_insurance_company.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ListDividerDecoration
import unnamed.SearchViewHolder
import unnamed.StringUtils
import unnamed.ToastHelper

class RescueSelectInsuranceCompanyActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_rescue_select_insurance_company

    private val viewModel: RescueInsurancePushVM by viewModel()
    private val adapter by lazy { RescueSelectInsuranceCompanyAdapter() }
    /**
     * Read lazily from the launch bundle; when null or empty, no row is pre-checked.
     */
    private val selectedCompany: String? by lazy { bundle.getString("KEY_OF_SELECTED_COMPANY") }

    /**
     * Unfiltered list from the last successful load. Every search filters from it, so an earlier
     * keyword never narrows a later one. It stays null until a load succeeds.
     */
    private var companies: ArrayList<InsuranceCompany>? = null

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.companyListState) { state ->
            if (state is LoadState.Loading) {
                swipe_refresh_layout2.isRefreshing = true
            }
            if (state is LoadState.Loaded) {
                swipe_refresh_layout2.isRefreshing = false
                val dataSet = state.data() as ArrayList<InsuranceCompany>?
                var targetCompany: InsuranceCompany? = null
                // Pre-check the company that was passed in as already selected
                selectedCompany?.let { current ->
                    if (current.isNotEmpty()) {
                        // Only the first company whose full name contains the passed text is
                        // checked. For example, "Life" checks the first full name containing
                        // "Life", even if a later entry matches exactly.
                        targetCompany = dataSet?.find { it.fullName?.contains(current) ?: false}
                        targetCompany?.checked = true
                    }
                }
                companies = dataSet
                adapter.setNewData(dataSet)
            }
            if (state is LoadState.LoadError) {
                swipe_refresh_layout2.isRefreshing = false
                ToastHelper.show(StringUtils.valueOrFallback(state.exception?.message.toString(), "网络异常"))
                adapter.showError()
            }
        }
    }

    override fun initView() {
        super.initView()
        toolbarConfig.run {
            title = "选择保险公司"
            refresh()
        }
        disableRefreshLayout()
        // Retry and pull-to-refresh both just call initData again, which reloads through the view
        // model.
        adapter.setRetryCallback { initData() }
        swipe_refresh_layout2.setOnRefreshListener { initData() }
        val viewHolder = view_search_insurance_company.let {
            SearchViewHolder(it)
        }
        viewHolder.bind("请输入保险公司名称", { keyword ->
            if (keyword.isEmpty()) {
                // An empty keyword restores the whole cached list.
                adapter.setNewData(companies)
            } else {
                val filterCompanies = companies?.filter {
                    // A company matches if either its full or its short name contains the keyword;
                    // a null name counts as no match.
                    it.fullName?.contains(keyword) ?: false || it.shortName?.contains(keyword) ?: false
                }
                adapter.setNewData(filterCompanies)
            }
        })
        adapter.setOnItemClickListener { _, _, position ->
            adapter.data[position]?.let {
                // The result travels on this activity's own launch intent, carrying the clicked
                // row's full name.
                intent.putExtra("KEY_OF_CALL_BACK_COMPANY", (it as InsuranceCompany).fullName)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        // The divider thickness is 1dp converted to whole pixels for the current screen density.
        recycler_view_insurance_company.addItemDecoration(ListDividerDecoration(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()))
        recycler_view_insurance_company.adapter = adapter
    }

    override fun initData() {
        viewModel.loadInsuranceCompanyList()
    }

    companion object
}
