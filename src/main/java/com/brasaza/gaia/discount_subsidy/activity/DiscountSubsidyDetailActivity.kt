package com.brasaza.gaia.discount_subsidy.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyModel
import com.brasaza.gaia.discount_subsidy.viewmodel.DiscountSubsidyVM
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import kotlinx.android.synthetic.main.activity_discount_detail.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.LongStore
import unnamed.allValues
import unnamed.SettleLabels
import unnamed.SubsidyStatus
import unnamed.ToastHelper
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText
import unnamed.NumberUtils.roundString
import unnamed.StringUtils.suffixOrFallback

/**
 * 折价无忧申请详情
 */
class DiscountSubsidyDetailActivity : BaseActivity() {

    override val layoutId = R.layout.activity_discount_detail

    private val discountId by lazy { bundle.getString("INTENT_KEY_OF_DISCOUNT_ID") }
    private val clipboard by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    private val viewModel: DiscountSubsidyVM by viewModel()
    private var model: DiscountSubsidyModel? = null

    private val adapter by lazy {
        CommonImgAdapter().apply {
            clickListener = { position -> PhotoPreviewActivity.start(this@DiscountSubsidyDetailActivity, data[position]) }
        }
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "折价无忧申请详情"
            refresh()
        }

        swipe_refresh_layout.setOnRefreshListener { initData() }

        recycler_view_picture.adapter = adapter

        item_record_id.setDescriptionClickListener {
            val content = item_record_id.getContent()
            if (content.isNotEmpty()) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Label", content))
                ToastHelper.show("复制成功")
            }
        }

        var lastClickTime = 0L
        btn_submit.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("app_zjwy", "app_zjwy_page", "app_click_zjwy_commit")
                val bundle = Bundle()
                bundle.putParcelable("KEY_DISCOUNT_MODEL", model)
                if (!model?.rejectReason.isNullOrEmpty()) {
                    bundle.putBoolean("KEY_OF_IS_RE_SUBMIT", true)
                }
                startActivity(Intent(this, DiscountSubsidyApplyActivity::class.java).putExtra(KEY_OF_PARA_BUNDLE, bundle))
            }
        }

        item_status.setViewBackgroundColor(R.color.bg_1)
        item_reason.setViewBackgroundColor(R.color.bg_1)
    }

    override fun initData() {
        super.initData()
        viewModel.getDiscountDetail(discountId)
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.detailState()) {
            if (it is LoadState.Loading) swipe_refresh_layout.isRefreshing = true
            if (it is LoadState.Loaded) {
                showNormal()
                swipe_refresh_layout.isRefreshing = false
                bindModel(it.data())
            }
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
                ToastHelper.show(it.exception?.message)
            }
        }

        // 提交维修资料后刷新
        observe(LongStore.discountSubmitted.allValues()) {
            viewModel.getDiscountDetail(discountId)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindModel(detail: DiscountSubsidyModel?) {
        model = detail
        val status = SubsidyStatus.fromCode(detail?.status)

        item_status.setContentOrDefault(status?.label)
        status?.let { item_status.setContentColorInt(it.color) }

        item_reason.setValueLines(false)
        item_reason.setContentOrDefault(detail?.rejectReason)
        item_reason.setContentColorInt(ContextCompat.getColor(AppHelper.context!!, R.color.red_2))

        item_record_id.setValueLines(false)
        item_record_id.setContentOrDefault(detail?.recordNo)
        item_submit_person.setContentOrDefault(
            if (detail?.submitterName.isNullOrEmpty()) detail?.submitterPhone else "${detail?.submitterName} ${detail?.submitterPhone}"
        )
        item_submit_time.setContentOrDefault(detail?.submitTime?.toDateTimeText())

        item_vin.setContent(detail?.vin)
        item_vin.setCopyClickListener {
            if (!detail?.vin.isNullOrEmpty()) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Label", detail?.vin))
                ToastHelper.show("复制成功")
            }
        }
        item_vin.setRightIconClickListener {
            val bundle = Bundle()
            bundle.putString("KEY_OF_VIN", detail?.vin)
            startActivity(Intent(this, SearchVehicleDetailActivity::class.java).putExtra(KEY_OF_PARA_BUNDLE, bundle))
        }
        item_plate_form.setContentOrDefault(detail?.plateNumber)
        item_vehicle_type.setValueLines(false)
        item_vehicle_type.setContentOrDefault("${detail?.vehicleBrand ?: ""}${detail?.vehicleSerial ?: ""}${detail?.vehicleType ?: ""}")
        item_vehicle_owner.setValueLines(false)
        item_vehicle_owner.setContentOrDefault("${detail?.vehicleOwnerName ?: ""} ${detail?.vehicleOwnerPhone ?: ""}".trim())
        item_check_time.setContentOrDefault(detail?.checkTime?.toDateTimeText())
        item_check_type.setContentOrDefault(
            when (detail?.checkType) {
                "SCAN" -> "扫码核销"
                "INPUT" -> "输码核销"
                else -> null
            }
        )
        item_max_deduction.text = "本次可抵扣最大金额 ${detail?.maxDeduction?.toInt() ?: 0} 元"

        item_repair_amount.setContentOrDefault(detail?.repairAmount?.roundString(2)?.suffixOrFallback(fallbackSuffix = "元"))
        container_picture.visibility = if (detail?.repairCertificate.isNullOrEmpty()) View.GONE else View.VISIBLE
        adapter.setNewData(detail?.repairCertificate?.filter { it.isNotBlank() }?.map { CommonImg(url = it, authType = detail.authType) })

        item_settle_type.setContentOrDefault(SettleLabels.settleTypeLabel(detail?.settleType))
        item_settle_way.setContentOrDefault(SettleLabels.settleWayLabel(detail?.settleWay))
        item_settle_time.setContentOrDefault(detail?.settleTime?.toDateText())

        // 待申请、待审核可提交（编辑）维修资料；待结算、已结算显示结算信息
        val submitted = !(status == SubsidyStatus.TO_APPLY && detail?.rejectReason.isNullOrEmpty())
        item_reason.visibility = if (status == SubsidyStatus.TO_APPLY && !detail?.rejectReason.isNullOrEmpty() || status == SubsidyStatus.REJECT) View.VISIBLE else View.GONE
        layout_re_submit.visibility = if (status == SubsidyStatus.TO_APPLY || status == SubsidyStatus.TO_AUDIT) View.VISIBLE else View.GONE
        layout_amount_content.visibility = if (status != null && submitted) View.VISIBLE else View.GONE
        layout_settle_time_content.visibility = if (status == SubsidyStatus.TO_SETTLE || status == SubsidyStatus.SETTLED) View.VISIBLE else View.GONE
        item_settle_time.visibility = if (status == SubsidyStatus.SETTLED) View.VISIBLE else View.GONE
        item_submit_person.visibility = if (status != null && submitted) View.VISIBLE else View.GONE
        item_submit_time.visibility = item_submit_person.visibility
        btn_submit.text = if (status == SubsidyStatus.TO_AUDIT) "编辑维修资料" else "提交维修资料"
    }
}
