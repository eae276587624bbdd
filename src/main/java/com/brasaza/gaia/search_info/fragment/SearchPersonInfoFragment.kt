/*
 * Shows a searched person's basic details and lets the user rename the contact. initArguments
 * aligns the row labels, connects the tag list to a flex layout manager and the shared adapter,
 * and ties the name label to a lazily built dialog whose send action asks the view model to
 * rename. initView watches that rename result and, on success, runs whatever callback the host
 * gave through setRetryCallback. The host pushes data in through showDetail, which keeps the model
 * for later rename requests and fills every row, offering edit icons only when the person allows
 * it and the cached menu has a "CustomerEdit" entry.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.JustifyContent
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.RemarkSendDialog
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.search_info.activity.SearchPersonEditPhoneActivity
import com.brasaza.gaia.search_info.adapter.SearchPersonTargetAdapter
import com.brasaza.gaia.search_info.manager.PersonTagFlexLayoutManager
import com.brasaza.gaia.search_info.model.SearchPersonDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.fragment_search_person_info.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.ToastHelper
import unnamed.WorkBenchMenuCache
import unnamed.StringUtils.dashIfBlank
import unnamed.hideKeyboard
import unnamed.DateUtils.isoToDisplayDateTime
import unnamed.KeyboardUtils.setSoftKeyBoardListener
import unnamed.KeyboardUtils.hideKeyboard

/**
 * 查询-搜索-个人
 * 基本信息
 */
class SearchPersonInfoFragment : BaseFragment() {

    /**
     * Set only by showDetail; a rename sent before any detail arrives passes a null customerOrgId.
     */
    private var detailModel: SearchPersonDetailModel? = null
    /**
     * Stays null until setRetryCallback is called, so a successful rename then refreshes nothing.
     */
    private var retryCallback: (() -> Unit)? = null

    private val adapter: SearchPersonTargetAdapter by lazy { SearchPersonTargetAdapter() }

    private val viewModel by viewModel<SearchInfoVM>()

    /**
     * Bounds come from the minimum size because setCompoundDrawables, unlike the intrinsic-bounds
     * variant, draws nothing for a drawable whose bounds are empty.
     */
    private val editIcon: Drawable by lazy { resources.getDrawable(R.mipmap.ic_edit, null)
        .apply { setBounds(0, 0, minimumWidth, minimumHeight) } }

    /**
     * Null if the fragment has no context on first access; every use goes through ?., so the
     * click, send and keyboard hooks then do nothing.
     */
    private val remarkDialog by lazy {
        context?.let {
            RemarkSendDialog(it)
                .apply {
                    setHint("请输入姓名")
                    setMaxLength(64)
                }
        }
    }

    /**
     * Read from the cache once, on first access, so later cache changes are not seen here.
     */
    private val menuModels: List<MenuModel>? by lazy { WorkBenchMenuCache.getCustomerManageButtons() }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_search_person_info, container, false)

    override fun initArguments() {
        super.initArguments()

        //标签span
        val labels = arrayOf<PhoneTxtLineView>(
            tv_register_phone,
            view_contact_phone
        )

        // The phone rows and the source rows share one 135dp label width so their values line up
        // in one column.
        labels.forEach { it.setLabelWidth(dp2px(135f)) }

        //标签span
        val sourceLabels = arrayOf<SimpleTxtLineView>(
            view_person_source,
            view_is_register_kli_cen,
            view_first_login_time
        )

        sourceLabels.forEach { it.setLabelWidth(dp2px(135f)) }

        context?.let { context ->
            val layoutManager = PersonTagFlexLayoutManager(context).apply {
                justifyContent = JustifyContent.FLEX_START
                alignItems = AlignItems.CENTER
                flexDirection
            }

            recycler_view_big_data.apply {
                this.layoutManager = layoutManager
                this.adapter = this@SearchPersonInfoFragment.adapter
            }
        }

        //修改客户
        tv_name.setOnClickListener {
            remarkDialog?.show()

            //打点
            AnalyticsTracker.track(
                "workbench_search",
                "customer_details_page",
                "edit_name_button"
            )
        }
        // Empty input only shows a toast and keeps the dialog open; otherwise the request goes out
        // and the keyboard and dialog close before any result comes back.
        remarkDialog?.setOnSendListener { name ->
            if (name.isEmpty()) {
                ToastHelper.show("姓名不能为空")
            } else {
                viewModel.updateContactName(detailModel?.customerOrgId, name)
                hideKeyboard(this)
                remarkDialog?.dismiss()
            }
        }
        activity?.let {
            // Binds the dialog's dismissal to the soft keyboard listener on the host activity.
            setSoftKeyBoardListener(it) {
                remarkDialog?.dismiss()
            }
        }
    }

    override fun initView() {
        super.initView()

        // Each state is tested on its own: Loading shows the progress dialog, Loaded hides it and
        // runs retryCallback so the host can reload, and LoadError hides it and toasts the
        // exception message.
        observe(viewModel.contactNameUpdate) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                retryCallback?.invoke()
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    fun showDetail(detail: SearchPersonDetailModel?) {
        detailModel = detail

        // True only when some cached menu entry is named "CustomerEdit"; a null cache gives false.
        val editable = menuModels?.firstOrNull { it.name == "CustomerEdit" } != null

        //姓名
        with(tv_name) {
            text = detail?.name?.dashIfBlank()
            // Both conditions must hold, so canEditName true with no "CustomerEdit" entry still
            // shows no icon.
            if (detail?.canEditName == true && editable) {
                this.setCompoundDrawables(null, null, editIcon, null)
            } else {
                this.setCompoundDrawables(null, null, null, null)
            }
        }

        //注册手机号
        tv_register_phone?.run {
            setPhone(detail?.registerPhone)
            setRightIcon(0)
        }

        //联系手机
        if (detail?.register == true && editable) {
            // Reached only for registered people with edit permission; the edit screen gets the
            // whole detail model as a Parcelable inside a bundle, and several contacts show joined
            // by joinToString's default ", " separator.
            view_contact_phone.apply {
                setPhone(detail?.contacts?.joinToString())
                setRightIcon(R.mipmap.ic_edit)
                setRightIconClickListener {
                    val bundle = Bundle()
                    bundle.putParcelable("KEY_OF_PERSON_DETAIL_MODEL", detail)
                    val intent = Intent(activity, SearchPersonEditPhoneActivity::class.java)
                        .also { it.putExtra("KEY_OF_PARA_BUNDLE", bundle) }
                    activity?.startActivity(intent)
                }
            }
        } else {
            view_contact_phone.apply {
                setPhone(detail?.contacts?.joinToString())
                setRightIcon(0)
            }
        }
        //个人来源
        view_person_source
            .setContentOrDefault(detail?.source)

        //是否注册KLC
        view_is_register_kli_cen
            .setContentOrDefault(detail?.isRegisterKlcStr)

        //首次登录时间
        view_first_login_time.setContentOrDefault(
            detail?.firstKlicenLoginTime?.isoToDisplayDateTime()
        )

        val list = detail?.tagNames
        // A null or empty tag list hides the list view; otherwise it is shown and the adapter gets
        // the new tags.
        if (list.isNullOrEmpty()) {
            recycler_view_big_data.visibility = View.GONE
        } else {
            recycler_view_big_data.visibility = View.VISIBLE
            adapter.setNewData(detail?.tagNames)
        }
    }

    /**
     * Meant to be called before a rename succeeds, since success only invokes whatever callback is
     * stored at that moment.
     */
    fun setRetryCallback(retryCallback: () -> Unit) {
        this.retryCallback = retryCallback
    }
}
