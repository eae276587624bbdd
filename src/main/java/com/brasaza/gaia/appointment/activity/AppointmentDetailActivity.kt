/*
 * Shows the detail page of one appointment order and lets staff act on it. initData asks
 * AppointDetailVM for the order by appointId; the Loaded result fills the header through
 * AppointDetailView, replaces the remark list in CommitAdapter and picks which bottom buttons are
 * shown from the order's state. Later remark pages, added remarks, state changes and maintenance
 * changes each come back as LoadState values on their own LiveData, and every success except a
 * remark page ends by calling initData again. The fields appointDetail and appealInfo keep the
 * last loaded values, and the button handlers read them, so actions always use the detail from the
 * latest successful load.
 */
package com.brasaza.gaia.appointment.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointDetail
import com.brasaza.gaia.appointment.model.AppointRemark
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.ApplyStateEnum
import com.brasaza.gaia.appointment.model.ArriveAuditEnum
import com.brasaza.gaia.appointment.model.ArriveAuditStateEnum
import com.brasaza.gaia.appointment.model.AuditStateEnum
import com.brasaza.gaia.appointment.model.IsAppealInfo
import com.brasaza.gaia.appointment.model.IsInstallEnum
import com.brasaza.gaia.appointment.model.MaintainState
import com.brasaza.gaia.appointment.model.OrderSourceEnum
import com.brasaza.gaia.appointment.viewmodel.AppointDetailVM
import com.brasaza.gaia.appointment.viewmodel.AppointOperateVM
import com.brasaza.gaia.core.adapter.CommitAdapter
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.model.ClueRemark
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.RemarkSendDialog
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import kotlinx.android.synthetic.main.activity_appointment_detail.*
import kotlinx.android.synthetic.main.layout_appoint_detail_header.view.*
import unnamed.AppointDetailView
import unnamed.LongLiveDataHolder
import unnamed.SpaceItemDecoration
import unnamed.SpanUtils
import unnamed.ToastHelper
import unnamed.AnalyticsTracker
import unnamed.getViewModel
import unnamed.postEvent
import unnamed.setSoftKeyBoardListener
import unnamed.singleClick

/*
 * 类名         ：AppointmentDetailActivity
 * 类的作用     ：预约订单详情页--详情正常、异常、加载状态展示;
 */
class AppointmentDetailActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_appointment_detail

    /**
     * Id of the shown order; every load and every operation is keyed by it, and onNewIntent can
     * swap it while the activity stays alive.
     */
    private var appointId: Int = 0

    private val commitAdapter by lazy {
        CommitAdapter()
    }

    private val remarkDialog by lazy {
        RemarkSendDialog(this)
    }

    /**
     * Owns detailState, remarkState, addRemarkState and isAppealState, which are all observed in
     * initObserver.
     */
    private val detailViewModel by lazy {
        this.getViewModel(AppointDetailVM::class)
    }

    /**
     * Runs the order operations; results arrive on appointStateState and maintenanceState.
     */
    private val operateViewModel by lazy {
        this.getViewModel(AppointOperateVM::class)
    }

    /**
     * Inflated without a parent and added as the adapter's header, so the order details scroll
     * above the remark rows in the same RecyclerView.
     */
    private val headView by lazy {
        LayoutInflater.from(this).inflate(R.layout.layout_appoint_detail_header, null)
    }

    private val headHolder by lazy {
        AppointDetailView(headView)
    }
    /**
     * Last loaded order detail, null until the first Loaded result. The button handlers and
     * updateAppealButton read it instead of the method argument.
     */
    private var appointDetail: AppointDetail? = null
    /**
     * Appeal info from isAppealState, passed on as a parcelable when the appeal screen is opened.
     */
    private var appealInfo : IsAppealInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both assignments come before super.onCreate, so the title and id are already in place
        // during the base class's creation work. If the key is missing, Bundle.getInt gives 0.
        toolbarConfig.title = "详情"
        appointId = bundle.getInt("KEY_OF_INTENT_ID")
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
    }

    override fun initView() {
        super.initView()
        bindButtonClicks()
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_commit)
        recyclerView.adapter = commitAdapter

        // A pull to refresh reloads the whole detail, and the first remark page with it, not just
        // the remarks.
        refresh_layout.setOnRefreshListener {
            initData()
        }

        commitAdapter.addHeaderView(headView)
        // Load more stays off until renderRemarks sees a page with hasNext true, so the first page
        // never triggers a second request by itself.
        commitAdapter.setEnableLoadMore(false)

        // Each load-more request fetches the next remark page, which comes back through
        // remarkState and is appended.
        commitAdapter.setOnLoadMoreListener({
            detailViewModel.getRemarkList(appointId)
        }, recyclerView)

        headView.tv_add_remark.singleClick {
            remarkDialog.show()
        }

        this.setSoftKeyBoardListener {
            remarkDialog.dismiss()
        }

        // The text typed in the dialog is sent as a new remark for the current order; the result
        // is handled by the addRemarkState observer.
        remarkDialog.setOnSendListener {
            detailViewModel.addRemark(appointId, it)
        }

        // Spacing is 8 dp turned into pixels; the leading 1 does not change the value. At density
        // 2.0 this gives 16 px, and at 2.75 it gives 22 px.
        val horizontalSize = (1 * resources.displayMetrics.density * 8).toInt()
        val mHorizontalItemDecoration = SpaceItemDecoration(horizontalSize)
        headView.recycler_view_img.addItemDecoration(mHorizontalItemDecoration)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only an intent that carries the parameter bundle replaces the id and reloads. Any other
        // new intent leaves the current order on screen.
        intent?.getBundleExtra("KEY_OF_PARA_BUNDLE")?.run {
            appointId = getInt("KEY_OF_INTENT_ID")
            showError()
            initData()
        }
    }

    /**
     * A retry from the error view repeats the same detail load for the current appointId.
     */
    override fun errorRefresh() = initData()

    override fun initData() {
        detailViewModel.getAppointmentDetail(appointId)
    }
    override fun initObserver() {
        super.initObserver()
        observe(detailViewModel.detailState) {
            when (it) {
                is LoadState.Loading -> {
                    // The swipe spinner is stopped here because the progress dialog takes over
                    // while the request runs.
                    refresh_layout.isRefreshing = false
                    showProgress()
                }
                is LoadState.Loaded -> {
                    dismissProgress()
                    showNormal()
                    // A null payload makes result null, so the header, the buttons and the remark
                    // list are all bound with null.
                    val result = it.data() as AppointDetailVM.AppointDetailResult?
                    appointDetail = result?.appointDetail
                    headHolder.bindDetail(result?.appointDetail)
                    updateButtonsByState(result?.appointDetail)
                    // true means the remark list is replaced, not appended, so a reload never
                    // duplicates remarks that are already shown.
                    renderRemarks(result?.remark, true)

                    //补贴
                    headHolder.bindSubsidyRecords(result?.appointDetail?.subsidyRecords)

                    // The VIN and phone callbacks are set again on every successful load. Each
                    // opens a search screen with the clicked value in its parameter bundle.
                    headHolder.setVinClickListener {
                        val bundle = Bundle().apply {
                            putString("KEY_OF_VIN", it)
                        }
                        Intent(this, SearchVehicleDetailActivity::class.java).run {
                            putExtra("KEY_OF_PARA_BUNDLE", bundle)
                            startActivity(this)
                        }
                    }
                    headHolder.setPhoneClickListener {
                        val bundle = Bundle().apply {
                            putString("KEY_OF_PHONE", it)
                        }
                        Intent(this, SearchPersonDetailActivity::class.java).run {
                            putExtra("KEY_OF_PARA_BUNDLE", bundle)
                            startActivity(this)
                        }
                    }
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    // The error code goes to the error view, and the exception message is also
                    // shown as a toast.
                    showError(it.code)
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
        observe(detailViewModel.remarkState) {
            when (it) {
                is LoadState.Loaded -> {
                    // Later pages are appended because isRefresh is false.
                    val result =
                        it.data() as PageList<AppointRemark>?
                    renderRemarks(result, false)
                }
                is LoadState.LoadError -> {
                    // The page is marked as failed and load more is turned back on, so the user
                    // can try the same page again.
                    commitAdapter.loadMoreFail()
                    commitAdapter.setEnableLoadMore(true)
                    ToastHelper.show(it.exception?.message)
                }
                else -> {}
            }
        }
        observe(detailViewModel.addRemarkState) {
            when (it) {
                is LoadState.Loading -> {
                    showProgress()
                }
                is LoadState.Loaded -> {
                    dismissProgress()
                    // The dialog is cleared and closed only on success, so on failure the typed
                    // text stays for a retry. The following initData reloads the detail, and the
                    // new remark appears with the first page.
                    remarkDialog.clearContent()
                    remarkDialog.dismiss()
                    initData()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
        observe(operateViewModel.appointStateState) {
            when (it) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    // Posts an event to the shared holders so observers of them can react. The
                    // maintenance change below posts only bookingListRefresh.
                    LongLiveDataHolder.bookingListRefresh.postEvent()
                    LongLiveDataHolder.scheduleRefresh.postEvent()
                    // The page then reloads so the buttons match the order's new state.
                    initData()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
        observe(operateViewModel.maintenanceState) {
            when (it) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    // Unlike a state change, this success shows a toast and does not post
                    // scheduleRefresh.
                    ToastHelper.show("维保状态变更成功")
                    LongLiveDataHolder.bookingListRefresh.postEvent()
                    initData()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
        // Other screens can post bookingDetailRefresh to make this page reload, for example after
        // they change the same order.
        observeEvent(LongLiveDataHolder.bookingDetailRefresh) {
            initData()
        }
        observe(detailViewModel.isAppealState){
            when(it){
                is LoadState.Loaded->{
                    // The value is kept for the appeal screen, and the button is updated at once;
                    // which of this and updateButtonsByState runs last decides the appeal button.
                    appealInfo = it.data() as IsAppealInfo?
                    updateAppealButton(it.data() as IsAppealInfo?)
                }
                else -> {}
            }
        }
    }

    /**
     * Turns a remark page into ClueRemark rows for the adapter and sets the load-more state. A
     * null result or a null list gives an empty list, so a refresh with no data clears the rows.
     */
    private fun renderRemarks(result: PageList<AppointRemark>?, isRefresh: Boolean) {
        val data =
            result?.list?.map {
                ClueRemark().also {c->
                    c.operatorName = it.name
                    c.createTime = it.remarkDate
                    c.remark = it.remarkInfo
                }
            } ?: ArrayList()

        if (isRefresh) {
            commitAdapter.setNewData(data)
        } else {
            commitAdapter.addData(data)
        }
        // Paging ends when the result or its list is null, when the list is empty, or when hasNext
        // is not true. For example, a page of 10 items with hasNext true keeps load more on, and
        // the same page with hasNext false ends paging.
        if (result?.list?.isNotEmpty() != true || result?.hasNext != true) {
            commitAdapter.loadMoreEnd()
            commitAdapter.setEnableLoadMore(false)
            // The full redraw runs only on the end-of-paging path.
            commitAdapter.notifyDataSetChanged()
        } else {
            commitAdapter.loadMoreComplete()
            commitAdapter.setEnableLoadMore(true)
        }
    }

    private fun bindButtonClicks() {
        // Cancel and close both go through a confirm dialog and send a state code to
        // changeAppointState only on the positive button. The result is handled by the
        // appointStateState observer.
        btn_cancel_order.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_cancel")
            KAlertDialog.show(this) {
                title = "取消订单"
                message = "取消后可以在未到店订单查看"
                negativeText = "取消"
                positiveText = "确定"
            }.onPositiveButtonClick {
                operateViewModel.changeAppointState(4, appointId)
                it.dismiss()
            }
        }
        btn_close_order.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_close")
            KAlertDialog.show(this) {
                title = "关闭订单"
                message = "关闭后，订单状态将变为未到店"
                negativeText = "取消"
                positiveText = "确定"
            }.onPositiveButtonClick {
                operateViewModel.changeAppointState(2, appointId)
                it.dismiss()
            }
        }
        btn_change_time.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_change_time")
            startChangeTimeActivity()
        }
        btn_confirm_arrive.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_confirm_arrive")
            // For an order of this source whose arrive audit is still running, only a toast is
            // shown. In every other case the confirm screen opens, with the change flag true only
            // when the earlier arrive audit failed.
            if(appointDetail?.source == OrderSourceEnum.COLLISION.value &&
                appointDetail?.arriveAuditState == ArriveAuditStateEnum.RUNNING.code){
                ToastHelper.show("审核中")
            }
            else{
                val bundle = Bundle().apply {
                    putInt("KEY_OF_INTENT_APPOINT_ID", appointId)
                    putBoolean("KEY_OF_IS_CHANGE",appointDetail?.arriveAuditState == ArriveAuditStateEnum.FAILURE.code)
                }
                Intent(this@AppointmentDetailActivity, ConfirmArriveActivity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    startActivity(this)
                }
            }
        }
        btn_handle.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_appeal")
            startAcceptReservationActivity()
        }
        btn_input_arrive_data.singleClick {
            // The event name is chosen from the button text, which the ARRIVED branch of
            // updateButtonsByState sets from the audit state.
            val c = if (btn_input_arrive_data.text == "补全到店数据") "click_appoint_input_arrive_data" else "click_appoint_change_arrive_data"
            AnalyticsTracker.track("order", "appoint_order_detail", c)
            val bundle = Bundle().apply {
                putInt("KEY_OF_INTENT_APPOINT_ID", appointId)
                // The flag is true only when the last audit failed, so the next screen can tell a
                // correction from a first entry.
                putBoolean("KEY_OF_INTENT_IS_CHANGE",appointDetail?.auditState == AuditStateEnum.FAILURE.value)
            }
            Intent(this@AppointmentDetailActivity, InputArriveInfoActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
                startActivity(this)
            }
        }
        btn_change_maintenance.singleClick {
            AnalyticsTracker.track("order", "appoint_order_detail", "click_appoint_change_maintenance")
            KAlertDialog.show(this) {
                title = "变更维保信息"
                message = SpanUtils.buildSpannable(this@AppointmentDetailActivity) {
                    append("是否将此订单变更为")
                    append(" 未产生维保 ")
                    setForegroundColor(ContextCompat.getColor(this@AppointmentDetailActivity, R.color.red_2))
                    appendLine("\n请谨慎操作，状态不可恢复")
                }
                negativeText = "取消"
                positiveText = "确定"
            }.onPositiveButtonClick {
                // changeMaintenanceState is sent only after the dialog is confirmed; the outcome
                // arrives on maintenanceState.
                operateViewModel.changeMaintenanceState(appointId)
                it.dismiss()
            }
        }
        btn_appeal.singleClick {
            AnalyticsTracker.track("order", "order_not_arrive_appeal", "click_state_appeal")
            val bundle = Bundle().apply {
                putInt("KEY_OF_INTENT_APPOINT_ID", appointId)
                // appealInfo may still be null here if isAppealState has not delivered a Loaded
                // value yet.
                putBoolean("KEY_OF_INTENT_IS_CHANGE",appointDetail?.applyState == ApplyStateEnum.FAILURE.value)
                putParcelable("KEY_OF_IS_APPEAL_INFO",appealInfo)
            }
            Intent(this@AppointmentDetailActivity, AppealActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
                startActivity(this)
            }
        }
    }

    /**
     * Passes the current booking window and state to the reschedule screen; with no detail loaded,
     * those extras are null.
     */
    private fun startChangeTimeActivity() {
        val bundle = Bundle().apply {
            putInt("KEY_OF_INTENT_APPOINT_ID", appointId)
            putString("KEY_OF_INTENT_TIME_START", appointDetail?.bookingTimeBegin)
            putString("KEY_OF_INTENT_TIME_END", appointDetail?.bookingTimeEnd)
            putString("KEY_OF_INTENT_ORDER_STATE", appointDetail?.state)
        }
        Intent(this@AppointmentDetailActivity, ChangeAppointTimeActivity::class.java).apply {
            putExtra("KEY_OF_PARA_BUNDLE", bundle)
            startActivity(this)
        }
    }

    /**
     * Opens the handling screen with the booking window and project from the last loaded detail.
     */
    private fun startAcceptReservationActivity() {
        val bundle = Bundle().apply {
            putInt("KEY_OF_INTENT_APPOINT_ID", appointId)
            putString("KEY_OF_INTENT_TIME_START", appointDetail?.bookingTimeBegin)
            putString("KEY_OF_INTENT_TIME_END", appointDetail?.bookingTimeEnd)
            putString("KEY_OF_INTENT_ORDER_PROJECT", appointDetail?.project)
        }
        Intent(this@AppointmentDetailActivity, AcceptReservationActivity::class.java).apply {
            putExtra("KEY_OF_PARA_BUNDLE", bundle)
            startActivity(this)
        }
    }

    /**
     * Sets the bottom buttons for the order's state. A null detail, or a state that matches no
     * branch, leaves every view as it was.
     */
    private fun updateButtonsByState(appointDetail: AppointDetail?) {
        when (appointDetail?.state) {
            // Example: PENDING shows cancel and handle. HANDED shows change time and close, plus
            // confirm arrive unless arriveButtonHidden is true.
            AppointState.PENDING.value,
            AppointState.HANDED.value -> {
                ll_bottom_small_btns.visibility = View.VISIBLE
                btn_input_arrive_data.visibility = View.GONE
                btn_appeal.visibility = View.GONE
                btn_change_time.visibility =
                    if (appointDetail.state == AppointState.HANDED.value) View.VISIBLE else View.GONE
                btn_cancel_order.visibility =
                    if (appointDetail.state == AppointState.PENDING.value) View.VISIBLE else View.GONE
                btn_handle.visibility =
                    if (appointDetail.state == AppointState.PENDING.value) View.VISIBLE else View.GONE
                btn_close_order.visibility =
                    if (appointDetail.state == AppointState.HANDED.value) View.VISIBLE else View.GONE
                btn_confirm_arrive.visibility =
                    if ((
                            appointDetail.arriveButtonHidden == null ||
                                appointDetail.arriveButtonHidden == false
                        ) &&
                        appointDetail.state == AppointState.HANDED.value
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                // When a HANDED order has no confirm-arrive button, change time is drawn in the
                // primary color; in every other case it gets the grey text and stroke.
                if (btn_confirm_arrive.visibility != View.VISIBLE &&
                    appointDetail.state == AppointState.HANDED.value
                ) {
                    btn_change_time.setTextColor(ContextCompat.getColor(this, R.color.primary_c1))
                    btn_change_time.setStrokeColors(
                        ContextCompat.getColor(this, R.color.primary_c1)
                    )
                } else {
                    btn_change_time.setTextColor(ContextCompat.getColor(this, R.color.font_g2))
                    btn_change_time.setStrokeColors(
                        ContextCompat.getColor(
                            this,
                            R.color.font_g5
                        )
                    )
                }
            }
            AppointState.ARRIVED.value -> {
                ll_bottom_small_btns.visibility = View.GONE
                btn_appeal.visibility = View.GONE
                // Arrive data can be entered only for an order that produced maintenance and whose
                // audit is neither running nor successful.
                btn_input_arrive_data.visibility = if (appointDetail.maintenanceInfos?.maintenance == MaintainState.MAINTAINED.value &&
                    appointDetail.auditState != AuditStateEnum.RUNNING.value && //审核中
                    appointDetail.auditState != AuditStateEnum.SUCCESS.value //已成功
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // A failed audit turns the button into a modify action, and every other state
                // keeps the complete action. The text drives the analytics event in
                // bindButtonClicks.
                if(appointDetail.auditState == AuditStateEnum.FAILURE.value){
                    btn_input_arrive_data.text = "修改到店数据"
                }
                else{
                    btn_input_arrive_data.text = "补全到店数据"
                }
                // This depends on the visibility just set, so it must stay after the
                // btn_input_arrive_data assignment. It shows only for a system audit type that is
                // not failed.
                btn_change_maintenance.visibility =
                    if (appointDetail.arriveAuditType == ArriveAuditEnum.SYSTEM.value && btn_input_arrive_data.visibility == View.VISIBLE &&
                        appointDetail.auditState != AuditStateEnum.FAILURE.value //失败
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
            AppointState.NOTARRIVE.value -> {
                ll_bottom_small_btns.visibility = View.GONE
                btn_input_arrive_data.visibility = View.GONE
               // When isInstall equals YES, btn_appeal is not touched at all and keeps its
               // visibility and text from before.
               if (!(appointDetail.isInstall != null && appointDetail.isInstall == IsInstallEnum.YES.code)) {
                   // The appeal button is hidden while an appeal is running or has succeeded, and
                   // is shown for any other applyState, including null.
                   btn_appeal.visibility = if (appointDetail.applyState != ApplyStateEnum.RUNNING.value && appointDetail.applyState != ApplyStateEnum.SUCCESS.value) View.VISIBLE else View.GONE
                   if(appointDetail.applyState == ApplyStateEnum.FAILURE.value){
                       btn_appeal.text = "再次申述"
                   }
                   else{
                       btn_appeal.text = "申述"
                   }
                }
            }
            AppointState.CANCELED.value -> {
                ll_bottom_small_btns.visibility = View.GONE
                btn_input_arrive_data.visibility = View.GONE
                btn_appeal.visibility = View.GONE
            }
        }
    }

    /**
     * Called from the isAppealState observer, and relies on appointDetail from the last load.
     * Before any detail is loaded, applyState is null, so visibility then depends only on
     * result.appeal.
     */
    private fun updateAppealButton(result: IsAppealInfo?){
        if(appointDetail?.applyState == ApplyStateEnum.FAILURE.value){
            btn_appeal.text = "再次申述"
        }
        else{
            btn_appeal.text = "申述"
        }
        // The button shows only when the appeal flag is true and no appeal is running or has
        // succeeded; a null result hides it.
        btn_appeal.visibility = if((result?.appeal == true) && (appointDetail?.applyState != ApplyStateEnum.RUNNING.value && appointDetail?.applyState != ApplyStateEnum.SUCCESS.value)) View.VISIBLE else View.GONE
    }

    companion object
}
