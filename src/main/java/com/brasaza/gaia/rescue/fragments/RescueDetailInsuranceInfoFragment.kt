/*
 * Shows the clue status and insurance push details of a rescue work order, and lets store users
 * open an edit screen for the insurance push. initArguments sets up the row margins, wires the
 * edit button and decides whether it is shown. bindClueDetail fills every row and stores the
 * detail and id that the edit button later forwards. Both methods look up views through
 * requireView(), so they work only while the fragment's view exists. formatPushStatus builds the
 * combined pushed/time text used by three of the rows.
 */
package com.brasaza.gaia.rescue.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.rescue.RescueInsurancePushEditActivity
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.ClaimParty
import unnamed.ConfirmStatus
import unnamed.DateUtils
import unnamed.ReviewStatus
import unnamed.UserSession
import unnamed.WorkBenchMenuCache

/**
 * 救援工单详情 — 推修信息 Fragment
 */
class RescueDetailInsuranceInfoFragment : BaseFragment() {

    /**
     * Stays null until bindClueDetail runs, so a click on edit before binding puts a null detail
     * and a null id into the bundle.
     */
    private var rescueClueDetail: RescueClueDetail? = null
    private var collisionId: String? = null

    /**
     * The org type is read from UserSession on the first getOrgTypeKey call and then kept for the
     * life of this fragment instance, so a later change in the session is not picked up here.
     */
    private val orgTypeKeyLazy = lazy { UserSession.loginUserOrgType }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rescue_detail_insurance_info, container, false)
    }

    /**
     * requireView() throws IllegalStateException if there is no view yet, so this relies on being
     * called after onCreateView has returned the layout.
     */
    override fun initArguments() {
        super.initArguments()

        // 配置标签对齐及编辑按钮
        // 设置内容左边距 130dp
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_is_pushed).setContentMarginStart(dp2px(130f))
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_push_time).setContentMarginStart(dp2px(130f))
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_company_name).setContentMarginStart(dp2px(130f))
        // The listener reads rescueClueDetail and collisionId when it is clicked, not when it is
        // set, so it always forwards whatever the latest bindClueDetail call stored.
        requireView().findViewById<GaiaButton>(R.id.btn_insurance_edit).setOnClickListener { v ->
            val bundle = Bundle().apply {
                putParcelable("KEY_ON_RESCUE_DETAIL_INFO", rescueClueDetail)
                putString("KEY_OF_RESCUE_ID", collisionId)
            }
            val intent = Intent(activity, RescueInsurancePushEditActivity::class.java).apply {
                // Both values travel inside one nested Bundle under a single extra, not as
                // separate intent extras.
                putExtra("KEY_OF_PARA_BUNDLE", bundle)
            }
            activity?.startActivity(intent)
            AnalyticsTracker.track(
                "collision",
                "collision_page",
                "click_all_insurance_company"
            )
            // The click is reported to the Sensors SDK by hand, after the screen start and the
            // custom event.
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 处理状态控制编辑按钮：门店角色且process按钮存在时才显示
        val hasProcessButton = WorkBenchMenuCache.getCollisionProcessButtons()
            ?.any { it.name == "Process" } == true
        // Shown only if the user is a store and the cached menu has a button named exactly
        // "Process". A null menu list yields null, and null == true is false, so the button is
        // GONE in that case.
        requireView().findViewById<GaiaButton>(R.id.btn_insurance_edit).visibility =
            if (getOrgTypeKey() == UserOrgType.STORE.key && hasProcessButton) View.VISIBLE else View.GONE
    }

    /** 绑定线索详情数据 */
    fun bindClueDetail(clueData: RescueClueDetail, collisionId: String) {
        this.rescueClueDetail = clueData
        this.collisionId = collisionId

        // 线索编码
        requireView().findViewById<SimpleTxtLineView>(R.id.view_receive_index).setContentOrDefault(collisionId)

        // 线索来源
        requireView().findViewById<SimpleTxtLineView>(R.id.view_first_source).setContentOrDefault(
            ClaimParty.fromKey(clueData.clueStatusInfo?.source)?.value
        )

        // 系统是否推送
        requireView().findViewById<SimpleTxtLineView>(R.id.view_sys_is_push).setValueLines(false)
        val lxtIsPush = clueData.clueStatusInfo?.lxtIsPush
        // Example: flag true with a push time gives "已推送（formatted time）". A null flag passes an
        // empty string, not null.
        requireView().findViewById<SimpleTxtLineView>(R.id.view_sys_is_push).setContentOrDefault(
            formatPushStatus(lxtIsPush, null, clueData.clueStatusInfo?.lxtPushTime)
        )

        // 保险公司推送信息
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_is_push).setValueLines(false)
        val insuranceIsPush = clueData.insurancePushInfo?.insuranceIsPush
        val insuranceCompany = clueData.insurancePushInfo?.insuranceCompany
        // Only this row passes the company, so the text reads "已推送（company：time）" when both are
        // present.
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_is_push).setContentOrDefault(
            formatPushStatus(insuranceIsPush, insuranceCompany, clueData.insurancePushInfo?.insurancePushTime)
        )

        // 是否推第三方
        requireView().findViewById<SimpleTxtLineView>(R.id.view_third_is_push).setValueLines(false)
        val thirdPush = clueData.clueStatusInfo?.thirdPush
        requireView().findViewById<SimpleTxtLineView>(R.id.view_third_is_push).setContentOrDefault(
            formatPushStatus(thirdPush, null, clueData.clueStatusInfo?.thirdPushTime)
        )

        // 是否结算
        requireView().findViewById<SimpleTxtLineView>(R.id.view_case_is_pay).setContentOrDefault(
            ConfirmStatus.toYesNo(clueData.clueStatusInfo?.payConfirm)
        )

        // 受理时间
        requireView().findViewById<SimpleTxtLineView>(R.id.view_receive_time).setContentOrDefault(
            clueData.clueStatusInfo?.receiveTime?.let { DateUtils.isoToDisplayDateTime(it) }
        )

        // 指派人
        if (clueData.clueStatusInfo?.assigneeName.isNullOrEmpty() &&
            clueData.clueStatusInfo?.assigneePhone.isNullOrEmpty()) {
            // The placeholder is used only when the name and the phone are both empty. If one of
            // them is present, the else branch passes both, even if the other is null or empty.
            requireView().findViewById<PhoneTxtLineView>(R.id.view_assignee).setContact(
                "未分配", null, false
            )
        } else {
            requireView().findViewById<PhoneTxtLineView>(R.id.view_assignee).setContact(
                clueData.clueStatusInfo?.assigneeName,
                clueData.clueStatusInfo?.assigneePhone,
                true
            )
        }
        requireView().findViewById<PhoneTxtLineView>(R.id.view_assignee).alignStart(0)

        // 处理人
        requireView().findViewById<SimpleTxtLineView>(R.id.view_handle_person).setValueLines(false)
        requireView().findViewById<SimpleTxtLineView>(R.id.view_handle_person).setContentOrDefault(
            clueData.clueStatusInfo?.operatorName
        )

        // 处理时间
        requireView().findViewById<SimpleTxtLineView>(R.id.view_handle_time).setContentOrDefault(
            clueData.clueStatusInfo?.operateTime?.let { DateUtils.isoToDisplayDateTime(it) }
        )

        // 处理状态
        requireView().findViewById<SimpleTxtLineView>(R.id.view_handle_status).setContentOrDefault(
            ReviewStatus.getLabelByCode(clueData.clueStatusInfo?.auditStatus)
        )

        // 推修信息
        val pushStatus = if (insuranceIsPush == true) "已推送" else if (insuranceIsPush == false) "未推送" else null
        requireView().findViewById<SimpleTxtLineView>(R.id.view_customer_insurance_company).setContentOrDefault(
           clueData.insurancePushInfo?.ownerInsureCompany
        )
        // pushStatus comes from the same insuranceIsPush flag as the row above, but here a null
        // flag stays null instead of becoming "".
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_is_pushed).setContentOrDefault(pushStatus)
        // This row uses isoToDisplayDateTime, while the push-status rows format their time with
        // toDateTimeText.
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_push_time).setContentOrDefault(
            clueData.insurancePushInfo?.insurancePushTime?.let { DateUtils.isoToDisplayDateTime(it) }
        )
        requireView().findViewById<SimpleTxtLineView>(R.id.view_insurance_company_name).setContentOrDefault(
            clueData.insurancePushInfo?.insuranceCompany
        )
    }

    /**
     * Combines a nullable pushed flag, an optional company and an optional time into one display
     * string.
     */
    private fun formatPushStatus(
        isPushed: Boolean?,
        company: String?,
        pushTime: String?
    ): String {
        // An unknown push state gives an empty string, and the company and time are then ignored.
        if (isPushed == null) return ""
        var str: String = if (isPushed) "已推送" else "未推送"
        // The bracketed part is added only when a time exists. Example: true, "A", null gives just
        // "已推送", so the company is dropped.
        if (pushTime != null) {
            str += "（"
            if (company != null) str += company + "："
            val formattedTime: String? = DateUtils.toDateTimeText(pushTime)
            str += formattedTime
            str += "）"
        }
        return str
    }

    /**
     * The first call triggers the lazy read of the session. Every later call returns the cached
     * value.
     */
    private fun getOrgTypeKey(): String? = orgTypeKeyLazy.value

    /**
     * Only delegates to the base class. Views are looked up on each use rather than held in
     * fields, so there are no view references to clear here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
