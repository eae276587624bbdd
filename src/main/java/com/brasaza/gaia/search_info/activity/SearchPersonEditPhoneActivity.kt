/*
 * Lets the user edit a person's contact phone numbers and save them. The person detail comes from
 * the bundle, and initData copies its contacts into the local phones list. The add and delete row
 * buttons rebuild that list, keeping every row's isLast flag and totalCount in step, and then hand
 * it back to the adapter. The toolbar's save action checks each non-empty entry and, only if all
 * pass, sends the non-empty numbers with the person's customerOrgId through SearchInfoVM. The
 * observer shows progress, then closes the screen on success or toasts the error message.
 */
package com.brasaza.gaia.search_info.activity

import android.os.Parcelable
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchPersonEditPhoneAdapter
import com.brasaza.gaia.search_info.model.SearchPersonContactPhonePutModel
import com.brasaza.gaia.search_info.model.SearchPersonDetailModel
import com.brasaza.gaia.search_info.model.SearchPersonEditPhone
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_person_edit_phone.*
import unnamed.StringUtils
import unnamed.ToastHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SearchPersonEditPhoneActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_search_person_edit_phone

    /**
     * This is null when the bundle lacks the key or holds another Parcelable type, because the as?
     * cast yields null instead of throwing.
     */
    private val detailModel: SearchPersonDetailModel? by lazy {
        bundle.getParcelable<Parcelable>(KEY_OF_PERSON_DETAIL_MODEL) as? SearchPersonDetailModel
    }

    private val adapter: SearchPersonEditPhoneAdapter by lazy {
        SearchPersonEditPhoneAdapter()
    }

    /**
     * The adapter's data list: after each add or delete, only the final row has isLast true, and
     * every row carries the current row count.
     */
    private val phones = ArrayList<SearchPersonEditPhone>()

    private val viewModel by lazy {
        getViewModel(clazz = SearchInfoVM::class)
    }

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "修改联系手机号"
            rightTitle = "保存"
            rightTitleColor = R.color.primary_c1
            rightClickAction = {
                trySave()
            }
            refresh()
        }

        disableRefreshLayout()

        recycler_view.adapter = adapter

        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, pos: Int) {
                when (view.id) {
                    R.id.tv_icon_delete -> {
                        // The new count is computed before removeAt, so deleting from 3 rows
                        // leaves the 2 remaining rows with totalCount 2.
                        val totalCount = phones.size - 1
                        phones.forEach {
                            it.isLast = false
                            it.totalCount = totalCount
                        }
                        phones.removeAt(pos)
                        // Every row had isLast cleared above, so only the new final row is marked;
                        // if the list is now empty, no row is marked.
                        phones.lastOrNull()?.apply {
                            isLast = true
                        }
                        adapter.setNewData(phones)
                    }

                    R.id.tv_icon_add -> {
                        val totalCount = phones.size + 1
                        phones.forEach {
                            it.apply {
                                isLast = false
                                this.totalCount = totalCount
                            }
                        }
                        // The new row joins as the last one with the already incremented count, so
                        // adding to 2 rows leaves all three with totalCount 3.
                        phones.add(SearchPersonEditPhone(null, true, totalCount))
                        adapter.setNewData(phones)
                    }
                }
            }
        })

        // Typed text is written straight into the row model, so validatePhones and submitPhones
        // read the current input from adapter.data.
        adapter.setListener { pos, phone ->
            adapter.data[pos].phone = phone
        }
    }

    override fun initData() {
        super.initData()

        var phoneCount = detailModel?.contacts
        // With no contacts, the list starts with one blank row that is both last and has count 1.
        if (phoneCount.isNullOrEmpty()) {
            phones.add(SearchPersonEditPhone(null, true, 1))
        } else {
            val totalCount = detailModel?.contacts?.size ?: 0
            detailModel?.contacts?.forEachIndexed { index, phone ->
                // only the first five numbers are taken over
                if (index <= 4) {
                    // With three contacts, only index 2 gets lastFlag true.
                    val lastFlag = index == (totalCount - 1)
                    val item = SearchPersonEditPhone(phone, lastFlag, totalCount)
                    phones.add(item)
                }
            }
        }

        adapter.setNewData(phones)
    }

    override fun initObserver() {
        super.initObserver()
        // Loading shows progress, and Loaded toasts and finishes. LoadError only dismisses
        // progress and toasts, so the user stays on the screen and can correct the numbers and
        // save again.
        observe(viewModel.contactPhoneUpdate) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("保存成功")
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun trySave() {
        val ok = validatePhones()
        if (ok) submitPhones()
    }

    /**
     * 保证数据都是正确的
     */
    private fun validatePhones(): Boolean {
        // Blank rows are skipped, so they never block saving; the first invalid number shows a
        // toast and returns false at once.
        adapter.data?.filter {
            !it.phone.isNullOrEmpty()
        }?.forEach {
            val phone = it.phone!!
            val valid = StringUtils.isPhoneNumber(phone)
            if (!valid) {
                ToastHelper.show("请输入正确的手机号码")
                return false
            }
        }
        return true
    }

    private fun submitPhones() {
        val phones = ArrayList<String>()
        // Blank rows are dropped here as well, so a list of only blank rows submits an empty phone
        // list.
        adapter.data?.filter { !it.phone.isNullOrEmpty() }?.forEach { phones.add(it.phone!!) }
        // customerOrgId is null when detailModel could not be read from the bundle.
        val model = SearchPersonContactPhonePutModel(detailModel?.customerOrgId, phones)
        viewModel.updateContactPhone(model)
    }

    companion object {
        private const val KEY_OF_PERSON_DETAIL_MODEL = "KEY_OF_PERSON_DETAIL_MODEL"
    }

}
