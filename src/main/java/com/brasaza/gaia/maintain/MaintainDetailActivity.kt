/*
 * Shows one maintenance clue's detail and lets the user act on it. The clue id and appoint flag
 * come from the launch bundle, and initData asks the view model for the detail. The detailState
 * observer fills the header view, stores detail, vehicleId and bookingOrderId, and seeds the
 * remark list, while load-more pages arrive through remarkListState and are appended. Adding a
 * remark, changing mileage and ignoring the clue each go through the view model and their own
 * state observer: the first two reload the whole detail, and ignoring closes this screen and opens
 * a list screen. The button handlers read the fields stored by the last loaded detail, so they
 * depend on a successful load having happened first.
 */
package com.brasaza.gaia.maintain

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState.LoadError
import com.brasaza.gaia.core.net.LoadState.Loaded
import com.brasaza.gaia.core.net.LoadState.Loading
import com.brasaza.gaia.core.widget.RemarkSendDialog
import com.brasaza.gaia.maintain.adapter.MaintainRemarkAdapter
import com.brasaza.gaia.maintain.model.MaintainDetail
import com.brasaza.gaia.maintain.model.MaintainRemarkModel
import com.brasaza.gaia.maintain.viewmodel.MaintainDetailVM
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import kotlinx.android.synthetic.main.activity_maintain_detail.*
import kotlinx.android.synthetic.main.item_maintain_header.view.*
import unnamed.AnalyticsTracker
import unnamed.IgnoreForeverDialogConfig
import unnamed.MaintainStatusFormatter
import unnamed.PickerDialogHelper
import unnamed.MaintainCacheHolder
import unnamed.StringUtils.appendUnitIfPresent
import unnamed.DateUtils.convertDateFormat
import unnamed.getViewModel
import unnamed.hideKeyboard
import unnamed.postEvent
import unnamed.NumberUtils.roundToString
import unnamed.KeyboardUtils.setSoftKeyBoardListener
import unnamed.KeyboardUtils.showHideBottomBtnByKeyboards
import unnamed.DateUtils.toDateTimeText
import unnamed.NumberUtils.toFixed2
import unnamed.ToastHelper.show as toast
import unnamed.StringUtils.valueOrFallback
import unnamed.KeyboardUtils.hideKeyboard

/**
 * 保养详情
 */

class MaintainDetailActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_maintain_detail
    /**
     * Used only by the VIN copy action in the header.
     */
    private val clipboardManager by lazy { getSystemService(CLIPBOARD_SERVICE) as ClipboardManager }
    /**
     * Read from the BaseActivity bundle and may be null if the key is absent. It is passed
     * unchanged to every view model call here (detail, remark pages, sending a remark, ignoring)
     * and to the delay screen.
     */
    private val clueId by lazy { bundle.getString("MAINTAIN_DETAIL_KEY_OF_MAINTAIN_ID") }
    /**
     * Defaults to false when missing. It is forwarded to the follow-up screens and decides which
     * list screen opens after an ignore succeeds.
     */
    private val isAppoint by lazy {
        bundle.getBoolean(
            "MAINTAIN_DETAIL_KEY_OF_IS_APPOINT",
            false
        )
    }

    /**
     * Remarks are capped at 140 characters. The send listener is attached in initView and the
     * result is handled by the remarkState observer.
     */
    private val remarkDialog by lazy {
        RemarkSendDialog(this).apply {
            setMaxLength(140)
        }
    }
    /**
     * Holds headerView as its header. Its first page is replaced from the detail response, and
     * later pages are appended from remarkListState.
     */
    private val remarkAdapter by lazy { MaintainRemarkAdapter() }

    /**
     * Inflated with no parent, so it lives outside the list until addHeaderView attaches it. All
     * detail fields, the mileage text and the add-remark button sit in this view, which is why
     * they are reached through headerView.run.
     */
    private val headerView by lazy {
        LayoutInflater.from(this).inflate(R.layout.item_maintain_header, null)
    }

    /**
     * Bounds are set here because setCompoundDrawables, unlike the IntrinsicBounds variant, draws
     * nothing for a drawable without bounds.
     */
    private val editDrawable by lazy {
        resources.getDrawable(R.mipmap.ic_edit, null).also {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    }
    /**
     * vehicleId, bookingOrderId and detail stay null until a Loaded detail carries data. After
     * that they are overwritten on each reload. A later reload that returns no data leaves the
     * previous values in place.
     */
    private var vehicleId: String? = null
    private var bookingOrderId: Int? = null
    private var detail: MaintainDetail? = null
    /**
     * Accepts digits only, with at most 6 characters, so the largest value that can be entered is
     * 999999.
     */
    private val mileageDialog by lazy {
        RemarkSendDialog(this).apply {
            setHint("请输入里程")
            setInputType(InputType.TYPE_CLASS_NUMBER)
            setMaxLength(6)
        }
    }
    private val viewModel by lazy { getViewModel(MaintainDetailVM::class, null, null) }

    /**
     * Wires every listener once. The data itself is requested by initData, and the view is rebuilt
     * by the observers.
     */
    override fun initView() {
        super.initView()
        toolbarConfig.title = "详情"
        toolbarConfig.refresh()
        swipe_refresh_layout.apply {
            setOnRefreshListener { initData() }
        }
        // Shows the empty state until the first response switches it to showNormal or showError.
        showEmpty()
        remarkAdapter.addHeaderView(headerView)
        remark_list.adapter = remarkAdapter
        // Only clueId is passed, so this activity keeps no page number of its own.
        remarkAdapter.setOnLoadMoreListener({ viewModel.getMaintainRemarkList(clueId) }, remark_list)
        remark_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // An empty list counts as being at the top (0), so pull-to-refresh stays available
                // when there are no rows.
                val topRowVerticalPosition =
                    if (recyclerView.childCount == 0) {
                        0
                    } else {
                        recyclerView.getChildAt(0).top
                    }
                // Refresh is allowed only when the first child is not clipped and the list cannot
                // scroll further up. For example, with the list scrolled by 50px the first child's
                // top is -50, so refresh is disabled and a downward drag scrolls the list instead.
                swipe_refresh_layout.isEnabled =
                    topRowVerticalPosition >= 0 && !recyclerView.canScrollVertically(-1)
            }
        })
        headerView.run {
            //防止重复点击：1秒内的再次点击不处理
            var mileageClickTime = 0L
            tv_current_mileage.setOnClickListener {
                if (System.currentTimeMillis() - mileageClickTime > 1000L) {
                    mileageClickTime = System.currentTimeMillis()
                    // Status is compared as a string after toString. Only status "1" opens the
                    // mileage dialog, and a null status gives null, which never matches.
                    if (detail?.clueInfo?.status?.toString() == "1") {
                        mileageDialog.show()
                    }
                }
            }
            // The callback given here dismisses the mileage dialog whenever the keyboard listener
            // fires.
            setSoftKeyBoardListener(this@MaintainDetailActivity) {
                mileageDialog.dismiss()
            }
            // Checks the vehicleId stored by the last detail load, then rejects a zero value. For
            // example, "0" or "000" both parse to 0.0 and show the error toast instead of calling
            // the view model.
            mileageDialog.setOnSendListener { content ->
                if (vehicleId.isNullOrBlank()) {
                    toast("车辆id不能为空")
                } else if (content.toDouble() == 0.0) {
                    toast("请输入正确的里程")
                } else {
                    // The non-null assertion is covered by the isNullOrBlank branch above.
                    viewModel.updateMileage(vehicleId!!, content)
                }
            }
            // Ties the visibility of the bottom button container to the keyboard.
            showHideBottomBtnByKeyboards(this@MaintainDetailActivity, fl_btn_container)
            // Every screen launched from here receives its arguments nested as an inner Bundle
            // under KEY_OF_PARA_BUNDLE. Here the inner key is KEY_OF_PHONE, holding the displayed
            // phone number.
            item_contact_phone.setOnContentClickListener(
                {
                    val content = item_contact_phone.getContent()
                    val bundle = Bundle().apply {
                        putString("KEY_OF_PHONE", content)
                    }
                    startActivity(
                        Intent(
                            this@MaintainDetailActivity,
                            SearchPersonDetailActivity::class.java
                        ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    )
                }

            )
        }
        var reSubmitClickTime = 0L
        // Opens the appointment detail screen with bookingOrderId, or 0 when the loaded detail had
        // none.
        btn_re_submit.setOnClickListener {
            if (System.currentTimeMillis() - reSubmitClickTime > 1000L) {
                reSubmitClickTime = System.currentTimeMillis()
                val bundle = Bundle().apply {
                    putInt("KEY_OF_INTENT_ID", bookingOrderId ?: 0)
                }
                startActivity(
                    Intent(
                        this,
                        AppointmentDetailActivity::class.java
                    ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                )
            }
        }
        var addCommitClickTime = 0L
        headerView.btn_add_commit.setOnClickListener {
            if (System.currentTimeMillis() - addCommitClickTime > 1000L) {
                addCommitClickTime = System.currentTimeMillis()
                remarkDialog.show()
            }
        }
        // Only sends the request. Dismissing the dialog and reloading happen in the remarkState
        // observer.
        remarkDialog.setOnSendListener { content ->
            viewModel.sendMaintainRemark(clueId, content)
        }
        // A second keyboard listener, this one for the remark dialog.
        setSoftKeyBoardListener(this) {
            remarkDialog.dismiss()
        }
        var acceptClickTime = 0L
        // Accept and complete open the same screen with the whole detail as a Parcelable. They
        // differ only in the type constant and the analytics event.
        btn_accept_maintain.setOnClickListener {
            if (System.currentTimeMillis() - acceptClickTime > 1000L) {
                acceptClickTime = System.currentTimeMillis()
                val bundle = Bundle().apply {
                    // Relies on detail having been assigned by a Loaded detail response before the
                    // click.
                    putParcelable("ALREADY_MAINTAIN_KEY_OF_MAINTAIN_DETAIL", detail!!)
                    putString("MAINTAIN_KEY_OF_MAINTAIN_TYPE", "MAINTAIN_TYPE_OF_RECEIVE_MAINTAIN")
                    putBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", isAppoint)
                }
                startActivity(
                    Intent(
                        this,
                        AlreadyMaintainActivity::class.java
                    ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                )
                AnalyticsTracker.track("workbench_maintain_notice", "maintain_notice_detail", "click_accept_maintain")
            }
        }
        var completeClickTime = 0L
        btn_complete_maintain.setOnClickListener {
            if (System.currentTimeMillis() - completeClickTime > 1000L) {
                completeClickTime = System.currentTimeMillis()
                val bundle = Bundle().apply {
                    putParcelable("ALREADY_MAINTAIN_KEY_OF_MAINTAIN_DETAIL", detail!!)
                    putString("MAINTAIN_KEY_OF_MAINTAIN_TYPE", "MAINTAIN_TYPE_OF_ALREADY_MAINTAIN")
                    putBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", isAppoint)
                }
                startActivity(
                    Intent(
                        this,
                        AlreadyMaintainActivity::class.java
                    ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                )
                AnalyticsTracker.track("workbench_maintain_notice", "maintain_notice_detail", "click_maintain_recent")

            }
        }
        var delayClickTime = 0L
        // Unlike accept and complete, the delay screen receives only the clue id and the appoint
        // flag, not the detail.
        btn_delay.setOnClickListener {
            if (System.currentTimeMillis() - delayClickTime > 1000L) {
                delayClickTime = System.currentTimeMillis()
                val bundle = Bundle().apply {
                    putString("DELAY_MAINTAIN_KEY_OF_MAINTAIN_ID", clueId)
                    putBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", isAppoint)
                }
                startActivity(
                    Intent(
                        this,
                        DelayHandleMaintainActivity::class.java
                    ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                )
                AnalyticsTracker.track("workbench_maintain_notice", "maintain_notice_detail", "click_delay_deal")

            }
        }
        var ignoreClickTime = 0L
        // The analytics event is recorded when the picker opens, not when an option is chosen.
        btn_ignore.setOnClickListener {
            if (System.currentTimeMillis() - ignoreClickTime > 1000L) {
                ignoreClickTime = System.currentTimeMillis()
                val contentView =
                    LayoutInflater.from(this).inflate(R.layout.view_header_ignore, null)
                var cancelClickTime = 0L
                contentView.findViewById<View>(com.jzxiang.pickerview.R.id.tv_cancel).setOnClickListener {
                    if (System.currentTimeMillis() - cancelClickTime > 1000L) {
                        cancelClickTime = System.currentTimeMillis()
                    }
                }
                // Starts on option 0. Index 0 ignores with type "1" at once, index 1 asks for
                // confirmation first and only then ignores with type "2", and any other index does
                // nothing.
                PickerDialogHelper.showPicker(
                    this, contentView, listOf("忽略本次", "忽略永久"), 0
                ) { index1, value ->
                    if (index1 == 0) {
                        viewModel.ignoreMaintain(clueId, "1")
                    } else if (index1 == 1) {
                        KAlertDialog.show(this@MaintainDetailActivity, configure = IgnoreForeverDialogConfig::configure)
                            .onNegativeButtonClick { it.dismiss() }
                            .onPositiveButtonClick {
                                it.dismiss()
                                viewModel.ignoreMaintain(clueId, "2")
                            }
                    }
                }
                AnalyticsTracker.track("workbench_maintain_notice", "maintain_notice_detail", "click_ignore")

            }
        }
    }

    /**
     * Each observer reacts to Loading, Loaded and LoadError separately. Which spinner it uses
     * depends on the action: swipe refresh for the detail, the progress dialog for user actions.
     */
    override fun initObserver() {
        super.initObserver()
        observe(viewModel.detailState) {
            if (it is Loading) {
                swipe_refresh_layout.isRefreshing = true
            }
            if (it is Loaded) {
                swipe_refresh_layout.isRefreshing = false
                // The detail Loaded state carries a wrapper holding both the detail and the first
                // remark page.
                val wrapper = it.data<MaintainDetailVM.MaintainDetailDataWrapper>()!!

                val data = wrapper.detailData

                // An empty response shows the empty view, but the stored fields and the remark
                // list keep their previous contents.
                if (data == null) {
                    showEmpty()
                } else {
                    detail = data
                    showNormal()
                    vehicleId = data.vehicleInfo?.vehicleId?.toString()
                    bookingOrderId = data.clueInfo?.bookingOrderId
                    headerView.run {
                        tv_user_name.text = valueOrFallback(data.vehicleInfo?.name)
                        // Converting with toString turns a null status into null, so the when
                        // below falls through to its last branch.
                        val status = data.clueInfo?.status?.toString()
                        val handleStatus = data.clueInfo?.handleStatus?.toString()
                        tv_order_state.text = MaintainStatusFormatter.getHandleStatusText(status)//处理状态
                        tv_order_state.setTextColor(MaintainStatusFormatter.getStatusTextColor(status))//处理状态
                        // Status "1" shows the action buttons. Status "2" with handleStatus "1"
                        // shows only the resubmit button. Every other combination, including null,
                        // hides the whole bottom container.
                        when {
                            status == "1" -> {
                                btn_other_container.visibility = View.VISIBLE
                                btn_re_submit.visibility = View.GONE
                                fl_btn_container.visibility = View.VISIBLE
                            }
                            status == "2" && handleStatus == "1" -> {
                                btn_other_container.visibility = View.GONE
                                btn_re_submit.visibility = View.VISIBLE
                                fl_btn_container.visibility = View.VISIBLE
                            }
                            else -> {
                                //其他情况都不显示
                                btn_other_container.visibility = View.GONE
                                btn_re_submit.visibility = View.GONE
                                fl_btn_container.visibility = View.GONE
                            }
                        }
                        item_result.setValueLines(false)
                        item_result.setContentOrDefault(
                            MaintainStatusFormatter.getStatusDescription(
                                handleStatus,
                                data
                            )
                        )
                        item_result.setContentColor(MaintainStatusFormatter.getStatusTextColorRes(handleStatus))//处理结果
                        item_person.setValueLines(false)
                        item_person.setContentOrDefault(data.clueInfo?.operatorName)
                        item_handle_time.run {
                            // The handle time row shows only when a handler name is present, but
                            // its content is set either way.
                            visibility = if (data.clueInfo?.handleUserName.isNullOrBlank()) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                            setContentOrDefault(data.clueInfo?.handleTime?.toDateTimeText())
                        }//处理时间
                        item_create_time.setContentOrDefault(data.clueInfo?.createTime?.toDateTimeText())//创建时间
                        // remindReason 1 selects the mileage-expiry text. Any other value,
                        // including null, selects the time-expiry text.
                        item_type.setContentOrDefault(
                            if (data.clueInfo?.remindReason == 1) {
                                getString(R.string.str_mile_expire)
                            } else {
                                getString(R.string.str_time_expire)
                            }
                        )//维保类型
                        item_rule.setValueLines(false)
                        item_rule.setContentOrDefault(data.clueInfo?.remindRuleHistory)//规则
                        //车辆信息
                        item_contact_phone.setPhone(data.vehicleInfo?.phone)//手机号
                        item_plate_num.setContentOrDefault(data.vehicleInfo?.plateNumber)//车牌
                        item_vehicle_type.setValueLines(false)
                        item_vehicle_type.setContentOrDefault(data.vehicleInfo?.verbose)//车辆型号
                        item_vehicle_vin.run {
                            setContent(data.vehicleInfo?.vin)
                            setCopyClickListener {
                                // Reads the data captured when this listener was bound. Each
                                // reload rebinds it with the new data, and an empty VIN copies
                                // nothing.
                                val vin = data?.vehicleInfo?.vin
                                if (vin?.isNotEmpty() == true) {
                                    clipboardManager.setPrimaryClip(
                                        ClipData.newPlainText(
                                            "Label",
                                            vin
                                        )
                                    )
                                    toast(
                                        "复制成功"
                                    )
                                }
                            }
                            setRightIconClickListener {
                                val bundle = Bundle().apply {
                                    putString("KEY_OF_VIN", data.vehicleInfo?.vin)
                                }
                                startActivity(
                                    Intent(
                                        this@MaintainDetailActivity,
                                        SearchVehicleDetailActivity::class.java
                                    ).putExtra("KEY_OF_PARA_BUNDLE", bundle)
                                )
                            }
                        }

                        val vehicleAge = data.vehicleInfo?.vehicleAge
                        // A blank age goes to setContentOrDefault as "". Otherwise the text reads
                        // as the age followed by the purchase date reformatted to yyyy.MM.dd.
                        if (vehicleAge.isNullOrBlank()) {
                            item_vehicle_age.setContentOrDefault("")
                        } else {
                            item_vehicle_age.apply {
                                setValueLines(false)
                                setContentOrDefault("${vehicleAge}年(购车时间: ${data.vehicleInfo?.purchaseDate?.convertDateFormat(
                                    to = "yyyy.MM.dd"
                                )})")//车辆使用年限
                            }
                        }
                        // toString on a null installStatus gives "null", so a missing value counts
                        // as not installed.
                        val isStatusActivate = data.vehicleInfo?.installStatus.toString() == "1"
                        if (isStatusActivate) {
                            item_hardware_status.setContentOrDefault(getString(R.string.str_installed))
                        } else {
                            item_hardware_status.setContentOrDefault(getString(R.string.str_not_installed))
                        }
                        // The edit icon needs both status "1" and an installed device. The click
                        // handler only checks status.
                        if (status == "1" && isStatusActivate) {
                            tv_current_mileage.setCompoundDrawables(null, null, editDrawable, null)
                        } else {
                            tv_current_mileage.setCompoundDrawables(null, null, null, null)
                        }

                        //维保内容
                        val maintenanceInfo = data.maintenanceInfo
                        // The three mileage values are rounded with roundToString to 0 decimal
                        // places, then "km" is added through appendUnitIfPresent.
                        item_residue_mileage.setContentOrDefault(
                            roundToString(maintenanceInfo?.residualMileage, 0)
                                .appendUnitIfPresent("km")
                        )
                        item_maintain_mileage.setContentOrDefault(
                            roundToString(maintenanceInfo?.maintenanceMileage, 0)
                                .appendUnitIfPresent("km")
                        )
                        item_remind_mileage.setContentOrDefault(
                            roundToString(maintenanceInfo?.remindMaintenanceMileage, 0)
                                .appendUnitIfPresent("km")
                        )
                        item_residue_time.setContentOrDefault(maintenanceInfo?.residualDay.appendUnitIfPresent("天"))
                        item_current_date.setContentOrDefault(maintenanceInfo?.maintenanceDate?.convertDateFormat(
                            to = "yyyy.MM.dd"
                        ))
                        // The current mileage is formatted by toFixed2. A null or empty result
                        // shows "--", and anything else gets a "km" suffix.
                        tv_current_mileage.text = maintenanceInfo?.nowMileage.toFixed2()
                            ?.takeIf { current -> current.isNotEmpty() }?.let {
                                "${it}km"
                            } ?: "--"
                    }

                    // setNewData replaces the whole list, which is how a reload after adding a
                    // remark shows the new entry. A null or empty first page leaves the adapter's
                    // old rows and load-more state untouched.
                    val remarkList = wrapper.remarkList
                    if (remarkList != null) {
                        val list = remarkList.list
                        if (!list.isNullOrEmpty()) {
                            remarkAdapter.setNewData(list)
                            // With more pages, load-more stays on. Otherwise it completes, is
                            // switched off, and the no-more footer is shown.
                            if (remarkList.hasNext) {
                                remarkAdapter.setEnableLoadMore(true)
                            } else {
                                remarkAdapter.loadMoreComplete()
                                remarkAdapter.setEnableLoadMore(false)
                                remarkAdapter.showNoMoreViewIfEmpty()
                            }
                        }
                    }
                }
            }
            // Load-more is switched off so no page request runs against a failed detail.
            // errorRefresh restarts loading.
            if (it is LoadError) {
                swipe_refresh_layout.isRefreshing = false
                toast(it.exception?.message)
                remarkAdapter.setEnableLoadMore(false)
                showError()
            }
        }
        // Appends each later page. An empty or null page is treated the same as the last page.
        observe(viewModel.remarkListState) {
            if (it is Loaded) {
                val dataWrapper = it.data<PageList<MaintainRemarkModel>>()
                if (!dataWrapper?.list.isNullOrEmpty()) {
                    remarkAdapter.addData(dataWrapper!!.list!!)
                    if (dataWrapper.hasNext) {
                        remarkAdapter.loadMoreComplete()
                        remarkAdapter.setEnableLoadMore(true)
                    } else {
                        remarkAdapter.loadMoreEnd()
                        remarkAdapter.setEnableLoadMore(false)
                        remarkAdapter.showNoMoreViewIfEmpty()
                    }
                } else {
                    remarkAdapter.loadMoreEnd()
                    remarkAdapter.setEnableLoadMore(false)
                    remarkAdapter.showNoMoreViewIfEmpty()
                }
            }
            // Load-more stays enabled after a failure, so the adapter can retry the same request.
            if (it is LoadError) {
                remarkAdapter.loadMoreFail()
                remarkAdapter.setEnableLoadMore(true)
                toast(it.exception?.message ?: "获取备注失败")

            }
        }
        // The dialog is dismissed on Loading, before the progress indicator appears.
        observe(viewModel.remarkState) {
            if (it is Loading) {
                remarkDialog.dismiss()
                showProgress()
            }
            //添加备注
            if (it is Loaded) {
                dismissProgress()
                hideKeyboard(this)
                // A full reload, not an append, so the first remark page is replaced and includes
                // the new remark.
                viewModel.getMaintainDetail(clueId)
            }
            if (it is LoadError) {
                dismissProgress()
                toast(it.exception?.message ?: "添加备注失败")

            }
        }
        // On success the screen finishes and then opens a list screen chosen by isAppoint. Both
        // branches post the same refresh event first.
        observe(viewModel.ignoreState) {
            if (it is Loading) {
                showProgress()
            }
            if (it is Loaded) {
                dismissProgress()
                toast("已忽略")
                hideKeyboard(this)
                finish()
                if(isAppoint){
                    MaintainCacheHolder.maintainListRefresh.postEvent()
                    startActivity(Intent(this, AppointmentMaintainActivity::class.java))

                }else{
                    MaintainCacheHolder.maintainListRefresh.postEvent()
                    startActivity(Intent(this, MaintainListActivity::class.java))
                }

            }
            if (it is LoadError) {
                dismissProgress()
                toast(it.exception?.message)

            }
        }
        // The mileage change is not written into the view here. initData reloads the detail so the
        // header shows the value from the server.
        observe(viewModel.mileageState) {
            if (it is Loading) {
                showProgress()
            }
            if (it is Loaded) {
                dismissProgress()
                toast("里程修改成功")
                mileageDialog.showKeyboard()
                initData()
            }
            if (it is LoadError) {
                dismissProgress()
                toast(it.exception?.message)

            }
        }
    }

    /**
     * The single load entry point, called on start, by pull-to-refresh, by errorRefresh and after
     * a mileage change.
     */
    override fun initData() {
        super.initData()
        viewModel.getMaintainDetail(clueId)
    }

    /**
     * Retrying from the error view simply reloads the detail.
     */
    override fun errorRefresh() {
        super.errorRefresh()
        initData()
    }

}
